/*
 * Runs the account screens against a scripted HTTP server: login, registration, code verification,
 * forgotten password and password change. Most tests first submit empty or short input and use a
 * request count of zero to show that the field checks stopped the call before it left the app. The
 * login, verify and change-password tests then queue a failed reply and check for a toast with no
 * navigation. Each test finishes with a success reply and checks the posted form fields, the
 * stored profile values and the activity that opens next. Each answer is queued before the click
 * that needs it.
 */
package com.bm.printit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends ServerTest {

    @Test
    public void loginFromStartStoresProfileAndOpensMainThroughSplash() throws Exception {
        // With no one signed in, the splash screen leads to LoginActivity, so login is reached the
        // way a fresh start reaches it.
        LoginActivity login = next(Robolectric.setupActivity(SpllashActivity.class), LoginActivity.class);
        type(login, R.id.input_mobile, "9876543210");
        type(login, R.id.input_password, "pw");
        answer("success", "Logged in", USER);
        click(login, "Login");

        Map<String, String> form = request("/api/v1/login");
        assertEquals("9876543210", form.get("mobile"));
        assertEquals("pw", form.get("password"));
        waitUntil(started(login));
        // A successful login does not open MainActivity directly: it opens the splash screen
        // again, and the splash screen opens main.
        next(next(login, SpllashActivity.class), MainActivity.class);
        assertEquals("7", stored("id"));
        assertEquals("Asha Rao", stored("name"));
        assertEquals("Female", stored("gender"));
        // The stored email is the empty string.
        assertEquals("", stored("email"));
    }

    @Test
    public void loginErrorsFailureUnverifiedAndOfflineSwitch() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, "Login");
        assertEquals("Enter your mobile number", error(login, R.id.input_layout_mobile));
        type(login, R.id.input_mobile, "9876543210");
        click(login, "Login");
        assertEquals("Enter your password", error(login, R.id.input_layout_password));
        // No request reached the server, so both checks ran before any network call.
        assertEquals(0, server.getRequestCount());

        type(login, R.id.input_password, "bad");
        answer("failed", "Wrong mobile number or password", null);
        click(login, "Login");
        waitForToast("Wrong mobile number or password");
        // On a failed reply the toast is the only visible result, and the login screen stays open.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The same user with isVerified set to 0 is sent to VerificationActivity instead of the
        // splash screen.
        answer("success", "Logged in", USER.replace("\"isVerified\":1", "\"isVerified\":0"));
        click(login, "Login");
        waitUntil(started(login));
        next(login, VerificationActivity.class);

        ((SwitchCompat) login.findViewById(R.id.offlineSwitch)).setChecked(true);
        // The switch state is stored as the string "true", and a new LoginActivity reads it back
        // into the switch.
        assertEquals("true", stored("offlineMode"));
        login = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(((SwitchCompat) login.findViewById(R.id.offlineSwitch)).isChecked());
    }

    @Test
    public void registerChecksFieldsThenOpensVerification() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, "Register");
        RegisterActivity register = next(login, RegisterActivity.class);
        click(register, "Register");
        assertEquals("Enter your name", error(register, R.id.input_layout_name));
        type(register, R.id.input_name, "Asha Rao");
        // A 5-digit number fails the length check, and the 10-digit number in the next step passes
        // it.
        type(register, R.id.input_mobile, "98765");
        click(register, "Register");
        assertEquals("Enter valid mobile number", error(register, R.id.input_layout_mobile));
        type(register, R.id.input_mobile, "9876543210");
        click(register, "Register");
        assertEquals("Enter your password", error(register, R.id.input_layout_password));
        // All three field errors appeared without a single request.
        assertEquals(0, server.getRequestCount());

        type(register, R.id.input_password, "pw");
        answer("success", "Registered", USER.replace("\"isVerified\":1", "\"isVerified\":0"));
        click(register, "Register");
        Map<String, String> form = request("/api/v1/register");
        assertEquals("Asha Rao", form.get("name"));
        assertEquals("9876543210", form.get("mobile"));
        assertEquals("pw", form.get("password"));
        waitUntil(started(register));
        next(register, VerificationActivity.class);
        assertEquals("7", stored("id"));
        assertEquals("", stored("email"));
    }

    @Test
    public void verifyChecksTheCodeThenOpensStart() throws Exception {
        // The verification form takes the user id from storage, so it is seeded here as "7" and
        // checked in the posted form below.
        store("id", "7");
        VerificationActivity verify = Robolectric.setupActivity(VerificationActivity.class);
        type(verify, R.id.input_code, "12345");
        click(verify, "Verify");
        // Five digits are rejected, and only the 6-digit code that follows is sent.
        assertEquals("Enter the 6-digit code", error(verify, R.id.input_layout_code));
        assertEquals(0, server.getRequestCount());

        type(verify, R.id.input_code, "123456");
        answer("failed", "Wrong verification code", null);
        click(verify, "Verify");
        waitForToast("Wrong verification code");
        assertNull(shadowOf(verify).getNextStartedActivity());
        // A failed verification must not mark the account as verified.
        assertFalse("1".equals(stored("isVerified")));

        answer("success", "Mobile number verified", null);
        click(verify, "Verify");
        Map<String, String> form = request("/api/v1/verify");
        assertEquals("7", form.get("id"));
        assertEquals("123456", form.get("code"));
        waitUntil(started(verify));
        next(verify, SpllashActivity.class);
        // Only the success reply sets isVerified to "1", and the app then restarts at the splash
        // screen.
        assertEquals("1", stored("isVerified"));
    }

    @Test
    public void forgotPasswordChecksTheMobileThenReturnsToLogin() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, "Forgot password");
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        click(forgot, "Send new password");
        assertEquals("Enter your mobile number", error(forgot, R.id.input_layout_mobile));
        // A 9-digit number is not empty but still fails the length check.
        type(forgot, R.id.input_mobile, "987654321");
        click(forgot, "Send new password");
        assertEquals("Enter valid mobile number", error(forgot, R.id.input_layout_mobile));
        assertEquals(0, server.getRequestCount());

        type(forgot, R.id.input_mobile, "9876543210");
        answer("success", "A new password has been sent to your mobile", null);
        click(forgot, "Send new password");
        assertEquals("9876543210", request("/api/v1/forgot-password").get("mobile"));
        waitUntil(started(forgot));
        // The toast is checked after returning to login, so it stays visible once
        // ForgotPasswordActivity has closed.
        next(forgot, LoginActivity.class);
        waitForToast("A new password has been sent to your mobile");
    }

    @Test
    public void changePasswordFromTheDrawer() throws Exception {
        // Signing in supplies id "7" and password "pw", which appear later in the change-password
        // form.
        signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_change_password, 0);
        ChangePasswordActivity change = next(main, ChangePasswordActivity.class);
        click(change, "Change password");
        assertEquals("Enter old password", error(change, R.id.input_layout_old_password));
        type(change, R.id.input_old_password, "pw");
        click(change, "Change password");
        assertEquals("Enter new password", error(change, R.id.input_layout_new_password));
        assertEquals(0, server.getRequestCount());

        type(change, R.id.input_new_password, "pw2");
        answer("failed", "The old password is wrong", null);
        click(change, "Change password");
        waitForToast("The old password is wrong");
        // A wrong old password keeps the user on the change screen.
        assertNull(shadowOf(change).getNextStartedActivity());

        answer("success", "Password changed", null);
        click(change, "Change password");
        Map<String, String> form = request("/api/v1/change-password");
        assertEquals("7", form.get("id"));
        assertEquals("pw", form.get("old_password"));
        assertEquals("pw2", form.get("new_password"));
        waitUntil(started(change));
        next(change, MainActivity.class);
        waitForToast("Password changed");
    }
}
