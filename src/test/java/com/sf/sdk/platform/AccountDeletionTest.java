/*
 * Walks one player through account deletion in the game: the confirm dialog, the e-mail verify
 * dialog and its three-step agreement, the code the server e-mails, and the success dialog with
 * its seven-day window. Confirming the success dialog ends the session. After logging back in, a
 * second request is answered with the 1020 error text. Dialogs are driven through tap, which first
 * advances the main looper half a second, and type, which sets an EditText's text directly.
 */
package com.sf.sdk.platform;

import static com.pelvozo.start.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvozo.GameTest;
import com.pelvozo.sdk.GameSdkBridge;
import com.sf.sdk.SFPlatform;
import com.sf.sdk.core.R;
import com.sf.sdk.dialog.CancelAccountDialog;
import com.sf.sdk.dialog.CancelVerifyDialog;
import com.sf.sdk.dialog.ConfirmDialog;
import com.sf.sdk.login2.UserStore;
import com.sf.server.SdkServer;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Account deletion as the game asks for it: confirm, the server's pre-check, the e-mail verified deletion with
 * its three-step agreement, the deletion window, and a second request while the deletion runs.
 */
public class AccountDeletionTest extends GameTest {
    private static final String EMAIL = "player@example.com";

    @Test
    public void deleteAccountByEmailCodeShowsTheDeletionWindowAndEndsTheSession() throws Exception {
        AppActivity activity = launchGame();
        awaitScript("SdkHelper.onLoginSuccess(");
        SFPlatform.getInstance().deleteAccount(activity);
        // The first text in the confirm dialog is its title.
        ConfirmDialog confirm = awaitDialog(ConfirmDialog.class);
        assertEquals(activity.getString(R.string.sf_cancel_account_title), texts(confirm).get(0));
        tap(confirm, R.id.sf_confirm_ok);
        CancelVerifyDialog verify = awaitDialog(CancelVerifyDialog.class);

        // The e-mail is checked before a code is sent.
        tap(verify, R.id.sf_email_verify_send);
        // With the e-mail empty, send shows the hint toast; "player", which has no domain, gets
        // the format toast instead.
        assertEquals(activity.getString(R.string.sf_email_hint), ShadowToast.getTextOfLatestToast());
        type(verify, R.id.sf_email_verify_email, "player");
        tap(verify, R.id.sf_email_verify_send);
        assertEquals(activity.getString(R.string.sf_email_check_format), ShadowToast.getTextOfLatestToast());

        // The agreement's link opens its three steps.
        TextView link = verify.findViewById(R.id.sf_email_verify_protocol);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // Clicking the first clickable span of the agreement text, as a tap on the link would,
        // opens this dialog.
        CancelAccountDialog agreement = awaitDialog(CancelAccountDialog.class);
        // The first two steps each need the box ticked before confirm. The third needs only
        // confirm, which closes the agreement.
        for (int step = 1; step <= 2; step++) {
            tap(agreement, R.id.sf_cancel_account_checkbox);
            tap(agreement, R.id.sf_cancel_account_confirm);
        }
        tap(agreement, R.id.sf_cancel_account_confirm);
        assertFalse(agreement.isShowing());

        type(verify, R.id.sf_email_verify_email, EMAIL);
        // Ticks the verify dialog's agreement box before asking for the code.
        tap(verify, R.id.sf_email_verify_checkbox);
        tap(verify, R.id.sf_email_verify_send);
        // SdkServer.emailCode stays null until the server has sent a code to that address.
        runUntil("the e-mailed code", () -> SdkServer.emailCode(EMAIL) != null);
        type(verify, R.id.sf_email_verify_code, "wrong");
        tap(verify, R.id.sf_email_verify_action);
        // A wrong code keeps the dialog open and shows this toast.
        runUntil("the wrong code's error", () -> "verification code is wrong".equals(ShadowToast.getTextOfLatestToast()));
        type(verify, R.id.sf_email_verify_code, SdkServer.emailCode(EMAIL));
        tap(verify, R.id.sf_email_verify_action);

        ConfirmDialog success = awaitDialog(ConfirmDialog.class);
        List<String> texts = texts(success);
        assertEquals(activity.getString(R.string.sf_cancel_account_success_title), texts.get(0));
        // The third text gives the window as "from <start> to <end>."
        Matcher window = Pattern.compile("from (.+) to (.+)\\.").matcher(texts.get(2));
        assertTrue(texts.get(2), window.find());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Both ends, parsed to the minute, must be exactly seven days apart: 604800000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(7), format.parse(window.group(2)).getTime() - format.parse(window.group(1)).getTime());
        tap(success, R.id.sf_confirm_ok);
        // Confirming ends the session: the bridge's user data becomes empty, and UserStore then
        // holds no login user.
        runUntil("onDeleted", () -> GameSdkBridge.getUserDataString().isEmpty());
        assertNull(UserStore.getLoginUser());

        // The same player comes back and asks again while the deletion runs.
        script.clear();
        GameSdkBridge.sdkLogin("1");
        awaitScript("SdkHelper.onLoginSuccess(");
        SFPlatform.getInstance().deleteAccount(activity);
        tap(awaitDialog(ConfirmDialog.class), R.id.sf_confirm_ok);
        // The repeat request passes the first confirm, but the next ConfirmDialog carries the 1020
        // error text.
        assertTrue(texts(awaitDialog(ConfirmDialog.class)).contains(activity.getString(R.string.sf_error_1020)));
    }

    /** Taps a view, after the half second the dialogs take as a double tap. */
    private static void tap(Dialog dialog, int id) {
        // Advancing the main looper's clock by 500 ms keeps each click from being taken as a
        // double tap of the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        dialog.findViewById(id).performClick();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }
}
