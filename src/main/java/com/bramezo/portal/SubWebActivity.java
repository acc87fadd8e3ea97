/*
 * Shows one portal page in a WebView, titled from PAGE_TITLE and loaded from PAGE_URL after the
 * literal app-scheme prefix is replaced with Global's URLScheme. Links that start with that
 * literal prefix or contain "download.php" go to ExternalWebActivity instead. While resumed it
 * listens for in-app "gcm_push" broadcasts, and View finishes the screen with the push intent as a
 * RESULT_OK result, which MainActivity turns back into the push dialog.
 */
package com.bramezo.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bramezo.portal.Util.Global;
import com.bramezo.portal.Util.MyApplication;

import java.net.URLDecoder;

/**
 * Shows one portal page with its title. Links in the app's own scheme, and downloads, open in
 * ExternalWebActivity.
 */
public class SubWebActivity extends AppCompatActivity {

    WebView webView;

    /**
     * A push that arrives while the page is open; "View" hands it back as this screen's result.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(intent.getStringExtra("title"));
            try {
                alertDialog.setMessage(URLDecoder.decode(intent.getStringExtra("body"), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "View", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The result is set before finish, since it is taken when the activity
                    // finishes.
                    SubWebActivity.this.setResult(Activity.RESULT_OK, intent);
                    SubWebActivity.this.finish();
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_web);
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        if (settings.getBoolean("DEBUG_MODE", false)) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorRed));
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("PAGE_TITLE"));

        webView = findViewById(R.id.sub_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Without a WebChromeClient the WebView ignores JavaScript dialogs such as alert.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are checked in their raw form, for example a link to a "download.php?id=3"
                // page; returning true keeps the WebView on the current page, and returning false
                // lets any other link load here.
                if (url.startsWith("xunoapp") || url.contains("download.php")) {
                    Intent intent = new Intent(SubWebActivity.this, ExternalWebActivity.class);
                    intent.putExtra("PAGE_URL", url);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        // replace acts on every occurrence of the prefix anywhere in the URL, not only at the
        // start.
        webView.loadUrl(getIntent().getStringExtra("PAGE_URL").replace("xunoapp", Global.getInstance().URLScheme));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        // Registered and unregistered the same way as on the main screen, so only the screen in
        // front shows the push dialog.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("gcm_push"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
        unregisterReceiver(mMessageReceiver);
    }
}
