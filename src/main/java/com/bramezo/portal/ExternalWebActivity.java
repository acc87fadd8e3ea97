/*
 * Shows an attachment whose URL arrives in the "PAGE_URL" extra, after its "xunoapp" text is
 * replaced by the scheme held in Global. URLs containing "download.php" are downloaded through
 * RemotePDFViewPager, whose listener callbacks choose the next step; any other URL is loaded in
 * the WebView. After a download, png, jpg and jpeg files are shown in the zoomable image view
 * through Picasso. Any other file is copied under a timestamped name into the app's documents
 * folder and handed to an outside viewer through a FileProvider, and the activity then closes.
 * Error dialogs also close the activity when dismissed.
 */
package com.bramezo.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.bramezo.portal.Util.Global;

import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExternalWebActivity extends AppCompatActivity implements DownloadFile.Listener {

    WebView webView;
    RemotePDFViewPager remotePDFViewPager;
    PDFPagerAdapter adapter;

    PhotoView imageView;
    PDFView pdfView;

    SpinKitView spinKitView;
    /**
     * pageUrl is the raw extra; requestUrl is its rewritten form, used for loading and in error
     * messages.
     */
    String pageUrl = "", requestUrl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_external_web);
        SharedPreferences settings = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
        boolean devMode = settings.getBoolean("DEBUG_MODE", false);
        if (devMode) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorRed));
        }
        // The extra is required, because replace is called on it below.
        pageUrl = getIntent().getStringExtra("PAGE_URL");

        webView = findViewById(R.id.external_webView);
        spinKitView = findViewById(R.id.external_spin_kit);
        imageView = findViewById(R.id.imageView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Pages get JavaScript and DOM storage, but file URLs get no access to other files or
        // origins.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        requestUrl = pageUrl.replace("xunoapp" ,Global.getInstance().URLScheme);
        Log.e("REQUEST" , "URL --> " + requestUrl);
        pdfView = findViewById(R.id.pdfView);
        if (requestUrl.contains("download.php")){
            webView.setVisibility(View.GONE);
            // Starting the download here hands its result to this activity's onSuccess or
            // onFailure.
            remotePDFViewPager = new RemotePDFViewPager(ExternalWebActivity.this, requestUrl , ExternalWebActivity.this);
        }else{
            pdfView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            webView.loadUrl(requestUrl);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Attachments");

    }


    @Override
    public void onSuccess(String url, String destinationPath) {

        spinKitView.setVisibility(View.GONE);
        File file = new File(destinationPath);

        if (file.exists()){
            String ext=MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            spinKitView.setVisibility(View.GONE);
            if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg")){
                pdfView.setVisibility(View.GONE);
                loadImageAttachment(url);
            }else{
                saveFileToExternalStorage(file);
            }

        }else{
            showDialog(ExternalWebActivity.this, "File cannot be opened or file does not exist. \n" + requestUrl);
        }

    }

    @Override
    public void onProgressUpdate(int progress, int total) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onFailure(Exception e) {
        showDialog(ExternalWebActivity.this, "File cannot be opened or file does not exist. \n" + requestUrl);
    }


    /**
     * The spinner is hidden on both outcomes; on error, the image view stays empty.
     */
    public void loadImageAttachment(String imageUrl) {

        Picasso.get()
                .load(imageUrl)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        spinKitView.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(Exception e) {
                        spinKitView.setVisibility(View.GONE);
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies into the app's own Documents folder and opens the copy; the activity closes only if
     * the viewer starts. A missing viewer shows a message naming the extension, e.g. "docx".
     */
    public void saveFileToExternalStorage(File originalFile){

        File exportDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File outputFile;

        try {
            outputFile = exportFile(originalFile,exportDir);
            open_file(outputFile);
            finish();
        } catch (ActivityNotFoundException e) {
            showDialog(ExternalWebActivity.this, "The device doesn't have a " + getFileExtension(originalFile) + " viewer, Please install a " + getFileExtension(originalFile) + " viewer to preview this file.");

        } catch (Exception e) {
            e.printStackTrace();
            showDialog(ExternalWebActivity.this, "File cannot be opened or file does not exist. \n" + requestUrl);
        }
    }

    /**
     * Returns early when finishing, then checks again on the main thread because the state can
     * change before the post runs; a BadTokenException from a dead window is logged. Its OK button
     * finishes the activity, so each error ends the screen.
     */
    private void showDialog(final Context context, final String msg) {

        if (((Activity) context).isFinishing()) {
            return;
        }
        // Get the Main Looper thread from android
        Handler mainThread = new Handler(Looper.getMainLooper());

        // Then from your worker thread, post a runnable to
        // the main thread
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Perform action on main thread
                AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).create();
                alertDialog.setTitle("Error !");
                alertDialog.setMessage(msg);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ExternalWebActivity.this.finish();
                            }
                        });

                if (!((Activity) context).isFinishing()){
                    try {
                        alertDialog.show();
                    }
                    catch (WindowManager.BadTokenException e) {
                        Log.e("Error", e.getMessage());
                    }
                }

            }
        });




    }


    public void open_file(File file) {


        // The authority must match the FileProvider declared for this app, or getUriForFile throws
        // and the caller reports the generic error.
        Uri uri = FileProvider.getUriForFile(
                this,
                "com.bramezo.portal.myprovider",
                new File(file.getPath()));

        String mimeType = getContentResolver().getType(uri);

        grantUriPermission(getPackageName(),uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The read flag lets the viewing app open the content URI.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri,mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));


    }


    /**
     * Takes the extension from the file's URI; if none is found, the package name is removed so
     * its dots are skipped, then the text after the last dot at position 1 or later is used, and
     * "pdf" is the fallback.
     */
    private String getFileExtension(File inputFile) {
        Uri uri = Uri.fromFile(inputFile);
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (ext.isEmpty()) {
            String packageName = getApplicationContext().getPackageName();
            String path = uri.toString().replace(packageName, "");
            int index = path.lastIndexOf(".");
            if (index >= 1) {
                ext = path.substring(index + 1);
                if (!ext.isEmpty()) {
                    return ext;
                }
            }
            ext = "pdf";
        }

        return ext;

    }


    /**
     * Uses the same extension rule as getFileExtension; mkdir creates only the last folder level,
     * and a null return makes open_file throw, which the caller shows as the generic error.
     */
    private File exportFile(File inputFile,File exportDir) throws IOException {

        // Create the destination folder if needed.
        if (!exportDir.exists()) {
            if (!exportDir.mkdir()) {
                return null;
            }
        }

        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        File outputFile = null;

        Uri uri = Uri.fromFile(inputFile);
        String ext=MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (ext.isEmpty()){
            String packageName = getApplicationContext().getPackageName();
            String path = uri.toString().replace(packageName, "");
            int index = path.lastIndexOf(".");
            if (index >= 1){
                ext = path.substring(index + 1);
                if (ext.isEmpty()){
                    ext = "pdf";
                }
            }else{
                ext = "pdf";
            }
        }
        // Names follow "File_" plus yyyyMMdd_HHmmss plus the extension, so two exports in the same
        // second share a name and the later one overwrites.
        SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyyMMdd_HHmmss");
        String currentTimeStamp = dateFormatter.format(new Date());
        String fileName = "File_"+currentTimeStamp+"." + ext;

        outputFile = new File(exportDir.getPath()+
                File.separator+
                fileName);

        try {
            inputChannel = new FileInputStream(inputFile).getChannel();
            outputChannel = new FileOutputStream(outputFile).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // Copies from position 0 for the input's full size; both channels are closed in
            // finally even when the copy throws.
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
        }
        finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }

        return outputFile;
    }

}
