/*
 * Runs the app as a launch would and prints each screen's visible content to standard output
 * instead of asserting. start() builds MainActivity from an ACTION_MAIN intent; if that starts no
 * other screen, the main screen is printed and the run ends. Otherwise the login screen it started
 * is opened and printed once registration is stored. If the login property is given, the form is
 * filled and submitted, and a successful result is passed back to the paused main screen. That
 * screen is then resumed and printed once its student list loads.
 */
package com.bramezo.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (mvn test -Pstart): the portal stand-in on loopback, then the app's
 * launcher as the system starts it, printing what each screen shows. With
 * -Dlogin=school,username,password it logs in on the login screen and shows the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

    @Test
    public void start() {
        System.out.println("Portal stand-in at " + server.base());
        // setup() runs create, start and resume, so by now MainActivity has decided whether to
        // send the user to the login screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = controller.get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Nothing started means an account is already linked and the main screen is what shows.
        if (next == null) {
            print(main);
            return;
        }
        // The main screen is paused while the login screen is in front, and resumed only after the
        // login result arrives, in the order the system would use.
        controller.pause();
        MainLoginActivity login = open(MainLoginActivity.class, next).get();
        waitFor("registration", () -> prefs().getBoolean("REGISTERED", false));
        print(login);
        // The property holds school, username and password separated by commas. An absent or empty
        // value leaves the login screen as printed.
        String credentials = System.getProperty("login", "");
        if (!credentials.isEmpty()) {
            String[] parts = credentials.split(",");
            ((EditText) login.findViewById(R.id.edit_schoolcode)).setText(parts[0]);
            ((EditText) login.findViewById(R.id.edit_username)).setText(parts[1]);
            ((EditText) login.findViewById(R.id.edit_password)).setText(parts[2]);
            login.findViewById(R.id.btnRegister).performClick();
            // A login ends either by the screen finishing or by a dialog appearing, and only a
            // finished login is handed back.
            waitFor("the login", () -> login.isFinishing() || !latestDialogText().isEmpty());
            print(login);
            if (login.isFinishing()) {
                // Delivers the login screen's result code and intent to the main activity as its
                // result for the intent that started the login.
                shadowOf(main).receiveResult(next, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
                controller.resume();
                // A non-null studentListAdapter shows the main screen has loaded its data;
                // settle() lets the remaining queued work finish before printing.
                waitFor("the main screen's load", () -> main.studentListAdapter != null);
                settle();
                print(main);
            }
        }
    }

    /**
     * Prints the class name and title, then the visible view tree, then the text of each dialog
     * still showing.
     */
    static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " — " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  [dialog] " + dialogText(dialog));
            }
        }
    }

    /**
     * Each view prints at most one line of its own: fields with hint and text, text views with
     * non-empty text, and images that have both a drawable and an id. Its children follow,
     * indented two more spaces.
     */
    static void print(View view, String indent) {
        // The drawer is printed closed too, marked as such.
        if (view instanceof NavigationView) {
            System.out.println(indent + "[drawer]");
        } else if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println(indent + "[field] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() != View.NO_ID) {
            System.out.println(indent + "[image " + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        // The adapter's item count is printed because the rows laid out can be fewer; it prints 0
        // when no adapter is set.
        if (view instanceof RecyclerView) {
            System.out.println(indent + "[list of " + (((RecyclerView) view).getAdapter() == null ? 0 : ((RecyclerView) view).getAdapter().getItemCount()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
