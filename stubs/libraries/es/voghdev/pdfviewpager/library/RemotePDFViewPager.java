// Stand-in for pdfviewpager's RemotePDFViewPager (library not served here): downloads the URL to
// the app's cache through OkHttp, named as the server names it, and reports to the listener on
// the main thread.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Unlike the library's class, which is a ViewPager that shows the PDF's pages, this one is no
 * view: it only downloads the file and calls the listener.
 */
public class RemotePDFViewPager {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");

    public RemotePDFViewPager(Context context, final String url, final DownloadFile.Listener listener) {
        final File folder = context.getCacheDir();
        final Handler main = new Handler(Looper.getMainLooper());
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(() -> listener.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code() + " for " + url);
                    }
                    String name = Uri.parse(url).getLastPathSegment();
                    Matcher m = FILE_NAME.matcher(String.valueOf(r.header("Content-Disposition")));
                    if (m.find()) {
                        name = m.group(1);
                    }
                    final File file = new File(folder, name);
                    long total = r.body().contentLength();
                    try (InputStream in = r.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        long done = 0;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            final int progress = (int) done;
                            main.post(() -> listener.onProgressUpdate(progress, (int) total));
                        }
                    }
                    main.post(() -> listener.onSuccess(url, file.getAbsolutePath()));
                } catch (final IOException e) {
                    main.post(() -> listener.onFailure(e));
                }
            }
        });
    }
}
