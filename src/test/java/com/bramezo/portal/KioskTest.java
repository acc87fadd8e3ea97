/*
 * Drives the parent QR, student QR and contactless kiosk screens under Robolectric and checks the
 * codes they draw and the payloads or messages they produce. The helpers start screens in the
 * app's own order: openOwnCode links an account, starts the main screen and taps its QR button,
 * and openKiosk taps the kiosk button on an open screen and waits until the reason list has loaded
 * and no dialog is showing. generate taps the generate button and returns either the DECRYPTDATA
 * extra of the started QR screen or the latest dialog text. This lets one assertion cover both a
 * success and a validation failure. readQr decodes whatever an ImageView draws, so the visible
 * code can be compared with the expected text.
 */
package com.bramezo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dpizarro.pinview.library.PinView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** QR codes and the contactless kiosk, from the main screen, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest extends AppHarness {

    /** Reads the QR code an image view shows, with a white border as a scanner would see it. */
    static String readQr(ImageView view) throws Exception {
        // The drawable is cast to BitmapDrawable, so a view showing any other drawable type fails
        // with a ClassCastException rather than a decode error.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // pad adds a 20-pixel quiet zone on every side; a 200 by 200 bitmap gives wide = 240 and a
        // buffer of 240 times 240 pixels.
        int w = bitmap.getWidth(), h = bitmap.getHeight(), pad = 20, wide = w + 2 * pad;
        int[] pixels = new int[wide * (h + 2 * pad)];
        // The whole buffer starts opaque white, so wherever no bitmap row is copied the border
        // stays white.
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < h; y++) {
            // Copies one source row per call into the padded buffer, pad rows down and pad columns
            // in; the stride is wide, not w, because destination rows are longer. For a 200-wide
            // bitmap, row 0 lands at offset 20 * 240 + 20 = 4820.
            bitmap.getPixels(pixels, (y + pad) * wide + pad, wide, 0, y, w, 1);
        }
        // The height given to the luminance source is the padded height, matching the buffer
        // length.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(wide, h + 2 * pad, pixels)));
        // decode throws when no code is found, which fails the calling test instead of returning
        // null.
        return new QRCodeReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    static boolean noDialogShowing() {
        // True when every dialog Robolectric recorded as shown has since closed, and also when
        // none was ever shown.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    /**
     * The caller's layout must contain kioskBtn; the tap records a started intent, which is then
     * launched as the kiosk activity.
     */
    static ContactlessKioskActivity openKiosk(Activity from) {
        from.findViewById(R.id.kioskBtn).performClick();
        ContactlessKioskActivity kiosk = open(ContactlessKioskActivity.class, shadowOf(from).getNextStartedActivity()).get();
        // Waiting for both a loaded reason list and no open dialog means later assertions see a
        // settled screen.
        waitFor("the kiosk lists", () -> kiosk.getReasonList() != null && noDialogShowing());
        return kiosk;
    }

    /**
     * linkAccount runs before startMain so the main screen starts with that account stored.
     */
    static ParentQRCodeActivity openOwnCode(String school, String login, String password) throws Exception {
        linkAccount(school, login, password);
        MainActivity main = startMain();
        main.findViewById(R.id.btnQrCode).performClick();
        ParentQRCodeActivity code = open(ParentQRCodeActivity.class, shadowOf(main).getNextStartedActivity()).get();
        // settle lets the new screen finish its pending work before the caller reads the QR image.
        settle();
        return code;
    }

    /**
     * Taps the entry whose text equals item in the most recent dialog; with no match nothing is
     * clicked, and duplicates would each be clicked.
     */
    static void pick(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).equals(item)) {
                shadowOf(dialog.getListView()).performItemClick(i);
            }
        }
        // Runs the main looper so the click's effects are in place before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each character goes into the PinView child at the same index, so digits must not outnumber
     * the children; a shorter string leaves the remaining boxes unchanged.
     */
    static void pin(ContactlessKioskActivity kiosk, String digits) {
        PinView pin = kiosk.findViewById(R.id.pinView);
        for (int i = 0; i < digits.length(); i++) {
            ((EditText) pin.getChildAt(i)).setText(digits.substring(i, i + 1));
        }
    }

    /**
     * A started screen means the input passed; otherwise the dialog text is the validation or
     * lookup message the kiosk showed.
     */
    static String generate(ContactlessKioskActivity kiosk) {
        kiosk.findViewById(R.id.genarate_qr_code).performClick();
        settle();
        Intent next = shadowOf(kiosk).getNextStartedActivity();
        if (next != null) {
            // A second queued intent would mean one tap started two QR screens.
            assertNull("one QR screen at a time", shadowOf(kiosk).getNextStartedActivity());
            return next.getStringExtra("DECRYPTDATA");
        }
        return latestDialogText();
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void theParentsOwnCodeIsReadableAndAMissingCodeIsAnError() throws Exception {
        // Jane's parent code at alpha is P-1001, and this school keeps the kiosk button visible.
        ParentQRCodeActivity code = openOwnCode("alpha", "jane", "secret1");
        assertEquals("P-1001", readQr(code.findViewById(R.id.qrcode)));
        assertEquals(View.VISIBLE, code.findViewById(R.id.kioskBtn).getVisibility());
        assertTrue(noDialogShowing());

        // Clearing the static code and reopening the screen gives the error dialog in place of a
        // QR image.
        MainActivity.codeForQr = null;
        open(ParentQRCodeActivity.class, new Intent(code, ParentQRCodeActivity.class));
        assertEquals("Error generating QR code, Please try again later.", latestDialogText());
    }

    @Test
    public void aStudentAtAQuickSignInSchoolGetsTheQuickPayload() throws Exception {
        ParentQRCodeActivity code = openOwnCode("alpine", "max", "secret2");
        // At alpine the kiosk button is hidden once quick sign-in applies, and the image then
        // holds the activity's encoding of the quick payload rather than the plain code.
        waitFor("the quick sign-in code", () -> code.findViewById(R.id.kioskBtn).getVisibility() == View.GONE);
        assertEquals(code.encode("kiosk_quicksigninout_student=1&code=S-3001"), readQr(code.findViewById(R.id.qrcode)));
        assertTrue(noDialogShowing());
    }

    @Test
    public void aStudentSignsOutWithAReasonAndTheQrScreenDrawsThePayload() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        // Tapping the first student row starts the student QR screen for that student.
        MainScreenTest.row(main.findViewById(R.id.studentList), 0).performClick();
        QRCodeActivity code = open(QRCodeActivity.class, shadowOf(main).getNextStartedActivity()).get();
        waitFor("the school info", KioskTest::noDialogShowing);
        assertEquals("S-2001", readQr(code.findViewById(R.id.qrcode)));
        ContactlessKioskActivity kiosk = openKiosk(code);
        // Before sign out is chosen the list has two reasons, and generating without one gives the
        // selection prompt.
        assertEquals(2, kiosk.getReasonList().size());
        assertEquals("Please select a reason to continue.", generate(kiosk));

        kiosk.findViewById(R.id.radiosignout).performClick();
        // Choosing sign out reloads the reasons; a size of three shows the new list has arrived.
        waitFor("the sign-out reasons", () -> kiosk.getReasonList() != null && kiosk.getReasonList().size() == 3);
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.layout_return_school).getVisibility());
        kiosk.findViewById(R.id.reson_text).performClick();
        pick("Sick");
        type(kiosk, R.id.comments_text, "Fever");
        // Ticking return-to-school is what puts return=1 in the payload.
        kiosk.findViewById(R.id.imageView_return_school_yes).performClick();
        assertEquals("Please enter valid pin code.", generate(kiosk));
        pin(kiosk, "1234");
        String payload = generate(kiosk);
        // Field order in the payload is type, code, usertype, comment, reason, return, pin.
        assertEquals("contactless_kiosk?type=signout&code=S-2001&usertype=student&comment=Fever&reason=3&return=1&pin=1234", payload);
        // The chosen reason and comment are saved under keys that end in the type name, here
        // signout.
        assertEquals("Sick", prefs().getString("SELECTED_REASON_TEXTsignout", ""));
        assertEquals("Fever", prefs().getString("ENTERD_COMMENTSsignout", ""));

        // The QR screen is opened by hand because generate returns only the payload extra.
        Intent show = new Intent(kiosk, KioskQRCodeActivity.class).putExtra("DECRYPTDATA", payload).putExtra("UserName", "Sam Citizen");
        KioskQRCodeActivity qr = open(KioskQRCodeActivity.class, show).get();
        // The image must show the activity's own encoding of the payload, not the raw string.
        assertEquals(qr.encode(payload), readQr(qr.findViewById(R.id.qrcode)));
    }

    @Test
    public void aVisitorInVicIsCheckedStepByStepAndOnlyMatchingNumbersReachThePayload() throws Exception {
        // Opening the kiosk from the parent code screen makes this a visitor sign-in for Jane.
        ContactlessKioskActivity kiosk = openKiosk(openOwnCode("alpha", "jane", "secret1"));
        // All five check sections show for this school.
        for (int layout : new int[]{R.id.layout_wwccv, R.id.layout_vit, R.id.layout_family_name, R.id.layout_description, R.id.layout_who_are_you}) {
            assertEquals(View.VISIBLE, kiosk.findViewById(layout).getVisibility());
        }
        assertEquals("Report to the front office.\nWear your visitor badge at all times.",
                ((TextView) kiosk.findViewById(R.id.kiosk_conditions_of_entry_text)).getText().toString());
        assertEquals("I don't know / not listed", ((TextView) kiosk.findViewById(R.id.who_are_you_text)).getText().toString());
        // The not-listed entry is both the default text and the first list item.
        kiosk.findViewById(R.id.who_are_you_text).performClick();
        assertEquals("I don't know / not listed", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0));
        pick("Ms Grace Hopper");

        // Checks run in a fixed order (phone, conditions of entry, then pin), so each message
        // appears only after the earlier field is filled.
        assertEquals("Please enter your phone number.", generate(kiosk));
        type(kiosk, R.id.mobile_edit_text, "0400111222");
        assertEquals("You must agree to the conditions of entry before you can sign in", generate(kiosk));
        kiosk.findViewById(R.id.imageView_agree_condition).performClick();
        assertEquals("Please enter valid pin code.", generate(kiosk));

        // Shared prefix of every successful visitor payload in this test, with looking_for set by
        // the staff choice above.
        String visitor = "contactless_kiosk?type=signin&code=P-1001&usertype=visitor&firstname=Jane&lastName=Citizen&mobile=0400111222&looking_for=11&pin=1234";
        // The pin is typed again before each attempt that is expected to succeed.
        pin(kiosk, "1234");
        type(kiosk, R.id.wwccv_edit_text, "0123456A");
        // A matching WWCC number appends both the number and the expiry the check returned.
        assertEquals(visitor + "&wwccv=0123456A&wwccv_expiry=31/12/2027", generate(kiosk));

        pin(kiosk, "1234");
        type(kiosk, R.id.vit_edit_text, "445566");
        // With both numbers valid, both pairs are appended, WWCC first.
        assertEquals(visitor + "&wwccv=0123456A&wwccv_expiry=31/12/2027&vit=445566&vit_expiry=30/06/2028", generate(kiosk));

        pin(kiosk, "1234");
        type(kiosk, R.id.wwccv_edit_text, "");
        type(kiosk, R.id.vit_edit_text, "999999");
        // An unknown VIT number stops generation with its own message.
        assertEquals("VIT Number not found. Please check the number and try again.", generate(kiosk));

        type(kiosk, R.id.vit_edit_text, "");
        type(kiosk, R.id.wwccv_edit_text, "0123456A");
        type(kiosk, R.id.family_name_edit_text, "Smith");
        // A family name that doesn't match the card stops generation; an empty name then gives the
        // required-field prompt.
        assertEquals("This family name and application/card number combination do not match", generate(kiosk));
        type(kiosk, R.id.family_name_edit_text, "");
        assertEquals("Please enter family name.", generate(kiosk));

        // The chosen staff member is saved in prefs, and a fresh kiosk screen restores it along
        // with the phone number.
        assertEquals("Ms Grace Hopper", prefs().getString("WHO_ARE_YOU_VISITING", ""));
        ContactlessKioskActivity again = open(ContactlessKioskActivity.class, new Intent(kiosk, ContactlessKioskActivity.class)).get();
        waitFor("the staff list", () -> again.getReasonList() != null);
        assertEquals("Ms Grace Hopper", ((TextView) again.findViewById(R.id.who_are_you_text)).getText().toString());
        assertEquals("0400111222", ((EditText) again.findViewById(R.id.mobile_edit_text)).getText().toString());
    }

    @Test
    @Config(qualifiers = "de")
    public void theCheckPagesEnglishExpiryIsReadInAnyLanguageAndAnApplicationWithoutOneGivesNoCode() throws Exception {
        ContactlessKioskActivity kiosk = openKiosk(openOwnCode("alpha", "jane", "secret1"));
        type(kiosk, R.id.mobile_edit_text, "0400111222");
        kiosk.findViewById(R.id.imageView_agree_condition).performClick();
        pin(kiosk, "1234");
        // For an application number without an expiry, generate returns an empty string instead of
        // a payload.
        type(kiosk, R.id.wwccv_edit_text, "A7654321");
        assertEquals("", generate(kiosk));
        type(kiosk, R.id.wwccv_edit_text, "0123456A");
        // No staff member was chosen here, so looking_for carries the default entry's value, 0.
        assertEquals("contactless_kiosk?type=signin&code=P-1001&usertype=visitor&firstname=Jane&lastName=Citizen&mobile=0400111222"
                + "&looking_for=0&pin=1234&wwccv=0123456A&wwccv_expiry=31/12/2027", generate(kiosk));
    }

    @Test
    public void quickSignInOutsideVicSendsItsOwnPayloadOnce() throws Exception {
        // Setting the school to NSW with quick visitor sign-in switches the kiosk into quick mode.
        server.school("alpha").put("state", "NSW").getJSONObject("kiosk").put("kiosk_quicksigninout_visitor", "1");
        ContactlessKioskActivity kiosk = openKiosk(openOwnCode("alpha", "jane", "secret1"));
        waitFor("quick sign-in", () -> kiosk.isQuickSignin());
        // Quick mode hides the pin and WWCC sections, and the payload leads with the quick flag
        // and leaves out mobile, looking_for and pin.
        assertEquals(View.GONE, kiosk.findViewById(R.id.layout_pin_code).getVisibility());
        assertEquals(View.GONE, kiosk.findViewById(R.id.layout_wwccv).getVisibility());
        // generate's assertNull checks that this tap started exactly one QR screen.
        assertEquals("kiosk_quicksigninout_visitor=1&type=signin&code=P-1001&usertype=visitor&firstname=Jane&lastName=Citizen", generate(kiosk));
    }

    @Test
    public void aPushOnTheKioskShowsItsDialogAndViewHandsItBack() throws Exception {
        ContactlessKioskActivity kiosk = openKiosk(openOwnCode("alpha", "jane", "secret1"));
        // The dialog shows the push body decoded from Read%20this.
        broadcastPush(kiosk, MainScreenTest.push("1004", "u-jane", "?view=news", "news"));
        assertEquals("Read this", dialogText(kiosk.getAlertDialogNotification()));
        // Pressing the positive button finishes the kiosk and passes the push path back in its
        // result intent.
        kiosk.getAlertDialogNotification().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kiosk.isFinishing());
        assertEquals("?view=news", shadowOf(kiosk).getResultIntent().getStringExtra("path"));
    }
}
