/*
 * Opens SubWebActivity and ExternalWebActivity directly, with a PAGE_URL and PAGE_TITLE intent
 * built by page(...), and checks what each screen loads, starts or returns. Addresses use the
 * xunoapp scheme on the running server's authority, and the screens load them from server.base(),
 * which is what the assertions compare against. For downloads, ExternalWebActivity is tested
 * showing an image, copying a PDF and handing it to a viewer, and reporting a missing file. A
 * non-download link loads in its WebView.
 */
package com.bramezo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Portal pages (SubWebActivity) and attachments (ExternalWebActivity), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends AppHarness {

    static Intent page(Class<?> screen, String url, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("PAGE_URL", url).putExtra("PAGE_TITLE", title);
    }

    /**
     * Builds an xunoapp address on the running server's host and port, so it reaches whichever
     * port that server is bound to.
     */
    String appLink(String rest) {
        return "xunoapp://" + URI.create(server.base()).getAuthority() + "/" + rest;
    }

    @Test
    public void aPortalPageLoadsWithItsTitleAndHandsOnLinksAndPushes() {
        SubWebActivity screen = open(SubWebActivity.class, page(SubWebActivity.class, appLink("schools/alpha/index.php?view=timetable"), "Timetable")).get();
        WebView web = screen.findViewById(R.id.sub_webView);
        assertEquals(server.base() + "schools/alpha/index.php?view=timetable", shadowOf(web).getLastLoadedUrl());
        assertEquals("Timetable", screen.getSupportActionBar().getTitle().toString());

        String download = appLink("schools/alpha/download.php?file=timetable.pdf");
        // The WebViewClient takes download.php links itself: it returns true and starts
        // ExternalWebActivity with the same xunoapp address. An ordinary page link returns false
        // and stays in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, download));
        Intent attachment = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExternalWebActivity.class.getName(), attachment.getComponent().getClassName());
        assertEquals(download, attachment.getStringExtra("PAGE_URL"));
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "schools/alpha/index.php?view=news"));

        // A gcm_push broadcast to the app's package shows a dialog. Its positive button finishes
        // the page with RESULT_OK and the push's path, which NotificationsTest shows the main
        // screen taking up.
        Intent push = MainScreenTest.push("1004", "u-jane", "?view=news", "news").setAction("gcm_push").setPackage(screen.getPackageName());
        screen.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Read this", dialogText(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("?view=news", shadowOf(screen).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void theUpButtonLeavesThePage() {
        SubWebActivity screen = open(SubWebActivity.class, page(SubWebActivity.class, server.base() + "schools/alpha/index.php", "Portal")).get();
        screen.onSupportNavigateUp();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDownloadedImageShowsInTheImageView() {
        // A PNG download is drawn through Picasso, so the test waits for its PicassoDrawable; the
        // WebView and spinner are hidden and the screen stays open.
        ExternalWebActivity screen = open(ExternalWebActivity.class, page(ExternalWebActivity.class, appLink("schools/alpha/download.php?file=class-photo.png"), null)).get();
        ImageView image = screen.findViewById(R.id.imageView);
        waitFor("the image", () -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertEquals(View.GONE, screen.findViewById(R.id.external_webView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.external_spin_kit).getVisibility());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void anotherFileIsCopiedToDocumentsAndHandedToAViewer() throws Exception {
        // Robolectric's MimeTypeMap starts with no extensions, so pdf is mapped here to give the
        // viewer intent its type.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        ExternalWebActivity screen = open(ExternalWebActivity.class, page(ExternalWebActivity.class, appLink("schools/alpha/download.php?file=timetable.pdf"), null)).get();
        // The screen finishes after handing the copy on, so once isFinishing is true the viewer
        // intent has been recorded.
        waitFor("the viewer", screen::isFinishing);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets read permission on a content URI from the app's myprovider authority,
        // not a file path. Exactly one copy exists, named File_ plus eight date digits and six
        // time digits. Reading through the URI yields the PDF bytes.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = viewer.getData();
        assertEquals("com.bramezo.portal.myprovider", uri.getAuthority());
        File[] copies = screen.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("File_\\d{8}_\\d{6}\\.pdf"));
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            assertTrue(new String(in.readAllBytes()).startsWith("%PDF"));
        }
    }

    @Test
    public void aMissingFileShowsTheErrorThatClosesTheScreen() {
        // A file the server lacks ends in an error dialog, and its neutral button finishes the
        // screen.
        ExternalWebActivity screen = open(ExternalWebActivity.class, page(ExternalWebActivity.class, appLink("schools/alpha/download.php?file=gone.pdf"), null)).get();
        waitFor("the error", () -> latestDialogText().startsWith("File cannot be opened or file does not exist."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anyOtherLinkLoadsInTheWebView() {
        // A link that is not a download loads in the WebView at the server's own URL, and the PDF
        // view stays GONE.
        ExternalWebActivity screen = open(ExternalWebActivity.class, page(ExternalWebActivity.class, appLink("schools/alpha/index.php?view=news"), null)).get();
        WebView web = screen.findViewById(R.id.external_webView);
        assertEquals(server.base() + "schools/alpha/index.php?view=news", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, screen.findViewById(R.id.pdfView).getVisibility());
    }
}
