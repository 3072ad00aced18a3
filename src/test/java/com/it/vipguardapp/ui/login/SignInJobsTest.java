/*
 * Works the sign-in screens of LoginActivity through their views against GuardService, and checks
 * toasts, stored preferences, server records and the next activity. setUp resets the service,
 * grants location and builds a fresh activity. The helpers at the end type into or click views,
 * then idle the main looper so the click's work finishes before any assertion. Network answers are
 * awaited through Replies.waitFor, and SMS codes are read back from log lines under the
 * PhoneAuthProvider tag, in the order they were sent. Every helper reads mActivity, so a test that
 * recreates the activity must reassign it.
 */
package com.it.vipguardapp.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.it.vipguardapp.App;
import com.it.vipguardapp.R;
import com.it.vipguardapp.Replies;
import com.it.vipguardapp.firebase.MsgService;
import com.it.vipguardapp.location.LocationUpdateService;
import com.it.vipguardapp.ui.WebPageFragment;
import com.it.vipguardapp.ui.common.CountryCodePickerDialog;
import com.it.vipguardapp.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import guardservice.GuardService;
import im.delight.android.webview.AdvancedWebView;

/**
 * Issue 5: login, registration with the SMS code, forgot password, the terms page and the country
 * picker, run from the screens against the replacement web service.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Group 1 captures the six-digit code, and group 2 captures the verification id, which runs up
     * to the closing parenthesis.
     */
    private static final Pattern SMS = Pattern.compile("code is (\\d{6}) \\(verification id ([^)]+)\\)");
    private GuardService mService;
    /**
     * Kept so a test can recreate the activity, as registrationChecksInOrder does.
     */
    private ActivityController<LoginActivity> mController;
    private LoginActivity mActivity;

    @Before
    public void setUp() {
        mService = GuardService.start();
        mService.reset();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mController = Robolectric.buildActivity(LoginActivity.class).setup();
        mActivity = mController.get();
        // Lets the first fragment attach before any test looks up its views.
        idle();
    }

    @Test
    public void loginChecksInOrder() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // A null active network makes the app see no connection. The earlier info is restored
        // next, so the later checks reach the field validations.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertToastAfterClick(R.id.btLogin, R.string.msg_internet_issue);
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // The connection check comes first. Each later step only fixes the field that the previous
        // toast named: an empty email, a malformed email, an empty password, then a short
        // password.
        assertToastAfterClick(R.id.btLogin, R.string.msg_enter_email_address);
        type(R.id.etEmailAddress, "guard@example");
        assertToastAfterClick(R.id.btLogin, R.string.msg_invalid_email_address);
        type(R.id.etEmailAddress, "guard@example.com");
        assertToastAfterClick(R.id.btLogin, R.string.msg_enter_password);
        type(R.id.etPassword, "guard");
        assertToastAfterClick(R.id.btLogin, R.string.msg_invalid_password);
        type(R.id.etPassword, "guard123");
        // This test never calls fcmToken(). With every field valid, the click still ends in the
        // generic error toast and starts no activity.
        assertToastAfterClick(R.id.btLogin, R.string.msg_something_went_wrong);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void loginOpensHomeAfterAWrongPassword() {
        // The token is handed to MsgService before login, and the server is later checked to hold
        // exactly that value for the guard.
        fcmToken();
        type(R.id.etEmailAddress, "guard@example.com");
        type(R.id.etPassword, "wrong-password");
        // The clear button empties only the password field.
        click(R.id.flClearPasswordBtn);
        assertEquals("", text(R.id.etPassword));

        type(R.id.etPassword, "guard12");
        click(R.id.btLogin);
        Replies.waitFor(() -> "Wrong password".equals(toast()));
        // A failed login must put the button label back, which shows the button has left its busy
        // state.
        assertEquals(mActivity.getString(R.string.label_log_in), text(R.id.btLogin));

        type(R.id.etPassword, "guard123");
        click(R.id.btLogin);
        Replies.waitFor(mActivity::isFinishing);
        // The stored guard id comes from the server's answer for this email.
        assertEquals("101", App.getInstance().getPrefs().getGuardId());
        assertEquals("fcm-test-token", mService.guard("101").get("fcm_token"));
        // An existing account with a mobile number opens home with target extra 0.
        assertHomeOpened(0);
    }

    @Test
    public void loginWithoutAMobileNumberOpensTheProfileEditor() {
        fcmToken();
        type(R.id.etEmailAddress, "new.guard@example.com");
        type(R.id.etPassword, "guard123");
        click(R.id.btLogin);
        Replies.waitFor(mActivity::isFinishing);
        // This account gets id 102, and home is asked to open with target 3 instead of the 0 a
        // complete account gets.
        assertEquals("102", App.getInstance().getPrefs().getGuardId());
        assertHomeOpened(3);
    }

    @Test
    public void backTwiceStopsTheLocationServiceAndLeaves() {
        // Started first so the test can check that leaving the screen stops it.
        ServiceController<LocationUpdateService> service =
                Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
        // The first back press only shows the exit snackbar, and both the activity and the service
        // keep running.
        mActivity.onBackPressed();
        idle();
        TextView snackbar = mActivity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(mActivity.getString(R.string.msg_press_back_to_exit), snackbar.getText().toString());
        assertFalse(mActivity.isFinishing());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // A second press while the snackbar is still up finishes the activity and makes the
        // service stop itself.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Lets the snackbar time out, so the next test finds none showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void registrationChecksInOrder() {
        click(R.id.btCreateOne);
        // Turning the device keeps the register form.
        mActivity = mController.recreate().get();
        idle();
        assertTrue(shownFragment() instanceof RegisterFragment);
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertToastAfterClick(R.id.btSignUp, R.string.msg_internet_issue);
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // Same order as login: the connection first, then each field in form order. "Al" is too
        // short for a name, "8299" too short for a mobile number and "secre" too short for a
        // password.
        assertToastAfterClick(R.id.btSignUp, R.string.msg_enter_full_name);
        type(R.id.etFullName, "Al");
        assertToastAfterClick(R.id.btSignUp, R.string.msg_invalid_full_name);
        type(R.id.etFullName, "New Guard");
        assertToastAfterClick(R.id.btSignUp, R.string.msg_enter_email_address);
        type(R.id.etEmailAddress, "new.guard");
        assertToastAfterClick(R.id.btSignUp, R.string.msg_invalid_email_address);
        type(R.id.etEmailAddress, "new@example.com");
        assertToastAfterClick(R.id.btSignUp, R.string.msg_enter_mobile_number);
        type(R.id.etMobileNumber, "8299");
        assertToastAfterClick(R.id.btSignUp, R.string.msg_invalid_mobile_number);
        type(R.id.etMobileNumber, "829990000");
        assertToastAfterClick(R.id.btSignUp, R.string.msg_enter_password);
        type(R.id.etPassword, "secre");
        assertToastAfterClick(R.id.btSignUp, R.string.msg_invalid_password);
        type(R.id.etPassword, "secret1");
        // The dial code shows +27 when the user has picked none.
        assertEquals("+27", text(R.id.btDialCode));
        assertToastAfterClick(R.id.btSignUp, R.string.msg_accept_tnc);
        ((CheckBox) mActivity.findViewById(R.id.cbAgreeTnC)).setChecked(true);
        // Every field passes here, yet the click ends in the generic error toast. As in
        // loginChecksInOrder, no fcmToken() ran in this test.
        assertToastAfterClick(R.id.btSignUp, R.string.msg_something_went_wrong);
        // No verification sheet opened, so sign-up stopped before any SMS.
        assertNull(childSheet());
    }

    @Test
    public void registrationSignsUpWithTheSmsCode() {
        fcmToken();
        // With READ_PHONE_STATE granted, opening the register form reads the device line number.
        // The form shows it without the leading 0, as the assertion below checks.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("0829990000");
        type(R.id.etEmailAddress, "guard@example.com");
        click(R.id.btCreateOne);
        // The email typed on the login form carries over to the register form.
        assertEquals("guard@example.com", text(R.id.etEmailAddress));
        assertEquals("829990000", text(R.id.etMobileNumber));
        type(R.id.etFullName, "New Guard");
        type(R.id.etPassword, "secret1");
        ((CheckBox) mActivity.findViewById(R.id.cbAgreeTnC)).setChecked(true);
        click(R.id.btSignUp);
        // An email the server already knows is refused before any SMS is sent.
        Replies.waitFor(() -> "This e-mail is already registered".equals(toast()));

        type(R.id.etEmailAddress, "new@example.com");
        // No SMS has gone out yet in this test, so this waits for the first one and keeps its
        // whole text.
        String first = signUpAndWaitForSms(0);
        DialogFragment sheet = childSheet();
        // Verifying with an empty code field only shows the prompt toast and leaves the sheet
        // open.
        click(sheet, R.id.btVerify);
        assertEquals(mActivity.getString(R.string.enter_otp), toast());

        click(sheet, R.id.btResendOtp);
        // Resending produces the second SMS. Its verification id must not appear in the first
        // message's text, so the id is new.
        String[] resent = sms(2);
        assertFalse(first.contains(resent[1]));
        ((TextView) sheet.getDialog().findViewById(R.id.tietOTP)).setText(resent[0].equals("123456") ? "654321" : "123456");
        click(sheet, R.id.btVerify);
        Replies.waitFor(() -> "The verification code is invalid.".equals(toast()));
        // A rejected code closes the sheet, so sign-up has to be started again.
        assertNull(childSheet());

        // Two SMS exist already, so this waits for the third. The code typed next is read from
        // that same third message.
        signUpAndWaitForSms(2);
        ((TextView) childSheet().getDialog().findViewById(R.id.tietOTP)).setText(sms(3)[0]);
        click(childSheet(), R.id.btVerify);
        Replies.waitFor(mActivity::isFinishing);
        String guardId = App.getInstance().getPrefs().getGuardId();
        // The new account stores the email, and the mobile number without the leading 0.
        assertEquals("new@example.com", mService.guard(guardId).get("email"));
        assertEquals("829990000", mService.guard(guardId).get("mobile"));
        // Like a login without a mobile number, the new account opens home with target 3.
        assertHomeOpened(3);
    }

    @Test
    public void forgotPasswordChangesThePasswordWithTheSmsCode() {
        fcmToken();
        click(R.id.btForgotPassword);
        assertEquals("+27", text(R.id.btDialCode));
        // The mobile number is the only field checked before a code is requested.
        assertToastAfterClick(R.id.btSubmit, R.string.msg_enter_mobile_number);
        type(R.id.etMobileNumber, "829999999");
        click(R.id.btSubmit);
        // A number that no account holds is refused by the server.
        Replies.waitFor(() -> "No account is registered with this mobile number".equals(toast()));

        type(R.id.etMobileNumber, "0821110000");
        // The field drops the leading 0 as the number is typed.
        assertEquals("821110000", text(R.id.etMobileNumber));
        verifyForgotPasswordCode(0);
        // After a verified code, the same submit button moves on to the password change step.
        assertEquals(mActivity.getString(R.string.label_change_password), text(R.id.btSubmit));
        // Back from the change step returns to the request step of the same fragment instead of
        // leaving the screen.
        mActivity.onBackPressed();
        idle();
        assertTrue(shownFragment() instanceof ForgotPasswordFragment);
        assertEquals(mActivity.getString(R.string.label_request_otp), text(R.id.btSubmit));

        // A second round needs a new code, which is the second SMS of this test.
        verifyForgotPasswordCode(1);
        // Password checks run in order: empty, too short, then the confirmation must match.
        assertToastAfterClick(R.id.btSubmit, R.string.msg_enter_password);
        type(R.id.etNewPassword, "short");
        assertToastAfterClick(R.id.btSubmit, R.string.msg_invalid_password);
        type(R.id.etNewPassword, "newpass1");
        type(R.id.etConfirmPassword, "newpass2");
        assertToastAfterClick(R.id.btSubmit, R.string.msg_invalid_confirm_password);
        type(R.id.etConfirmPassword, "newpass1");
        click(R.id.btSubmit);
        // A changed password returns to the login form.
        Replies.waitFor(() -> shownFragment() instanceof LoginFragment);
        assertEquals("Password changed", toast());

        type(R.id.etEmailAddress, "guard@example.com");
        type(R.id.etPassword, "guard123");
        click(R.id.btLogin);
        // The old password now fails, and the new one opens home.
        Replies.waitFor(() -> "Wrong password".equals(toast()));
        type(R.id.etPassword, "newpass1");
        click(R.id.btLogin);
        Replies.waitFor(mActivity::isFinishing);
        assertHomeOpened(0);
    }

    @Test
    public void termsPageShowsTheTermsRetriesAndCloses() {
        click(R.id.btCreateOne);
        click(R.id.btTnC);
        // The terms page is a dialog fragment added under the tag WebPageFragment.
        WebPageFragment page = (WebPageFragment) mActivity.getSupportFragmentManager().findFragmentByTag("WebPageFragment");
        AdvancedWebView webView = page.getDialog().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        // The page address is built on the service's base URL.
        assertEquals(mService.url() + "page/term?company_id=5", shadow.getLastLoadedUrl());
        assertEquals(mActivity.getString(R.string.label_tnc), ((TextView) page.getDialog().findViewById(R.id.tvCustomToolbar)).getText().toString());

        View error = page.getDialog().findViewById(R.id.webPageErrorLayout);
        // Reports a load error through the page's own WebViewClient, as the WebView would on a
        // failed request.
        shadow.getWebViewClient().onReceivedError(webView, -2, "net::ERR_CONNECTION_REFUSED", shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Retry reloads exactly once and swaps the error layout back for the page.
        page.getDialog().findViewById(R.id.btRetry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Back on the dialog removes the page fragment and leaves the register form underneath.
        page.getDialog().onBackPressed();
        idle();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("WebPageFragment"));
        assertTrue(shownFragment() instanceof RegisterFragment);
    }

    @Test
    public void countryPickerSearchesByNameAndSetsTheDialCode() {
        click(R.id.btCreateOne);
        click(R.id.btDialCode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        // With an empty query, the list holds every country read from the app's data.
        assertEquals(CountryCodePickerDialog.readCountriesData(mActivity).size(), list.getAdapter().getItemCount());

        ((SearchView) dialog.findViewById(R.id.searchView)).setQuery("new", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Filtering can finish after the looper idles, so this waits until exactly the two matches
        // remain.
        Replies.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Measuring and laying out by hand makes the RecyclerView create the row views that
        // getChildAt reads. The 1080 by 1920 size only has to fit both rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("New Caledonia (+687)", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("New Zealand (+64)", ((TextView) list.getChildAt(1)).getText().toString());

        // Picking a row closes the dialog and copies that country's dial code to the button.
        list.getChildAt(1).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("+64", text(R.id.btDialCode));
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Hands MsgService a token, as FCM does.
     */
    private static void fcmToken() {
        // create() runs the service's onCreate before onNewToken, as the platform would.
        Robolectric.buildService(MsgService.class).create().get().onNewToken("fcm-test-token");
    }

    private void verifyForgotPasswordCode(int smsBefore) {
        click(R.id.btSubmit);
        // With smsBefore 0 this waits for the first message. Its text must hold the full number,
        // the default +27 followed by the typed digits.
        String[] code = sms(smsBefore + 1);
        assertTrue(code[2].contains("+27821110000"));
        DialogFragment sheet = childSheet();
        ((TextView) sheet.getDialog().findViewById(R.id.tietOTP)).setText(code[0]);
        click(sheet, R.id.btVerify);
        // The sheet goes away only once the server has accepted the code.
        Replies.waitFor(() -> childSheet() == null);
    }

    private String signUpAndWaitForSms(int smsBefore) {
        click(R.id.btSignUp);
        // Returns the whole SMS text, which is element 2 of what sms() gives back.
        return sms(smsBefore + 1)[2];
    }

    /**
     * Waits for the count-th SMS the phone sign-in stand-in sent, and reads its code, its
     * verification id and its whole text.
     */
    private static String[] sms(int count) {
        // Waits for at least count lines, then reads line count - 1, so sms(3) reads the third
        // message even if more have arrived. Passing the text to assertTrue shows the message if
        // the pattern fails to match.
        Replies.waitFor(() -> ShadowLog.getLogsForTag("PhoneAuthProvider").size() >= count);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String text = logs.get(count - 1).msg;
        Matcher matcher = SMS.matcher(text);
        assertTrue(text, matcher.find());
        return new String[]{matcher.group(1), matcher.group(2), text};
    }

    private DialogFragment childSheet() {
        // The OTP sheet belongs to the shown fragment's child manager, not the activity's. The
        // result is null when no sheet is open.
        return (DialogFragment) shownFragment().getChildFragmentManager()
                .findFragmentByTag("OTPVerificationBottomSheetFragment");
    }

    private Fragment shownFragment() {
        return mActivity.getSupportFragmentManager().findFragmentById(786);
    }

    private void assertHomeOpened(int target) {
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        // Skips any other activity the screen started first. The loop ends at the first
        // HomeActivity, or when none is left.
        while (next != null && !HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(mActivity).getNextStartedActivity();
        }
        assertNotNull(next);
        // A missing extra reads as -1, which never equals the targets passed here.
        assertEquals(target, next.getIntExtra("target", -1));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void assertToastAfterClick(int buttonId, int messageId) {
        // The reset comes first, so the toast read after the click is the click's own and not an
        // earlier one.
        ShadowToast.reset();
        click(buttonId);
        assertEquals(mActivity.getString(messageId), toast());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void type(int id, String text) {
        ((TextView) mActivity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Idling after the click runs what the click posted to the main looper before the caller
        // asserts.
        mActivity.findViewById(id).performClick();
        idle();
    }

    private static void click(DialogFragment sheet, int id) {
        sheet.getDialog().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
