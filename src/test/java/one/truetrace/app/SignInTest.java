/*
 * Tests the sign-in flow. It covers empty fields, a wrong password, two-factor check, resend,
 * cancel and verify, and the return path with and without the biometric lock. It also covers the
 * session check when the server is unreachable or has forgotten the session, and logout. Each test
 * drives the activity through device commands and reads the site server's request and code logs.
 */
package one.truetrace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import app.ui.ApiClient;
import stub.Device;
import stub.SiteServer;

public class SignInTest extends AppTestCase {
    @Test
    public void opensAtLoginAndSendsNothingForEmptyFields() {
        launch();
        assertTrue(view("login_email") instanceof EditText);
        assertTrue(view("login_password") instanceof EditText);
        Button signIn = (Button) view("login_button");
        assertTrue(signIn.hasOnClickListeners());

        // performClick runs the listener; settle then lets the screen update before the
        // assertions.
        signIn.performClick();
        device.settle();
        assertEquals(activity.getString(R.string.login_empty), text("login_error"));
        assertTrue(shown("login_error"));
        // With empty fields nothing at all is sent to the server.
        assertTrue(site.requests.isEmpty());
    }

    @Test
    public void signsInAfterAWrongPassword() throws Exception {
        signIn("marie@exemple.ca", "mauvais");
        assertEquals("Courriel ou mot de passe invalide.", text("login_error"));
        assertTrue(((Button) view("login_button")).isEnabled());

        run("type login_password Trace2026!", "tap login_button");
        assertNotNull(view("device_spinner"));
        assertEquals(activity.getString(R.string.status_device_count, 3), text("header_title"));
        assertEquals("Marie Tremblay", activity.userFullName);
    }

    @Test
    public void twoFactorChecksResendsCancelsAndVerifies() throws Exception {
        signIn("luc@exemple.ca", "Secure#42");
        // This account needs two-factor, and the prompt shows the phone number masked.
        assertEquals(activity.getString(R.string.two_factor_prompt, "•••-•••-0199"), text("two_factor_message"));

        int sent = site.requests.size();
        // A five-digit code is refused on the device: the request count does not change.
        run("type two_factor_code 12345", "tap login_button");
        assertEquals(activity.getString(R.string.two_factor_code_invalid), text("login_error"));
        assertEquals(sent, site.requests.size());

        // "done" submits through the keyboard action. The server rejects the code, and the field
        // is emptied for the next try.
        run("type two_factor_code 000000", "done two_factor_code");
        assertEquals("Code de vérification invalide.", text("login_error"));
        assertEquals("", text("two_factor_code"));

        // A resend adds one entry to the server's code log and shows a toast.
        int codes = site.log.size();
        run("tap two_factor_resend");
        assertEquals(activity.getString(R.string.success_2fa_resent), ShadowToast.getTextOfLatestToast());
        assertEquals(codes + 1, site.log.size());

        // Cancelling returns to sign-in and ends the pending session.
        run("tap two_factor_cancel");
        assertNotNull(view("login_email"));
        assertFalse(activity.apiClient.isLoggedIn());

        signIn("luc@exemple.ca", "Secure#42");
        // The latest code typed with a space in the middle is accepted and reaches the main
        // screen.
        run("type two_factor_code " + site.lastCode().substring(0, 3) + " " + site.lastCode().substring(3), "tap login_button");
        assertEquals(activity.getString(R.string.status_device_count, 1), text("header_title"));
        assertTrue(activity.apiClient.isLoggedIn());
    }

    @Test
    public void returningWithoutBiometricsGoesStraightToTheSessionCheck() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // Without biometrics, a stop and start shows no lock view and asks the server for the
        // session again.
        run("stop", "start");
        assertNull(view("lock_unlock"));
        assertNotNull(view("device_spinner"));
        assertTrue(site.requests.contains("GET /api/mobile/me"));
    }

    @Test
    public void biometricLockOnReturn() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // Biometrics are switched on before the stop, so the restart shows the lock and a prompt.
        Device.biometrics(true);
        run("stop", "start");
        assertEquals(activity.getString(R.string.biometric_hint), text("lock_hint"));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        // A failed attempt leaves the lock waiting; error code 7 shows auth_unavailable, and error
        // code 10 shows auth_failed after the unlock tap opens a new prompt.
        run("prompt failure");
        assertEquals(activity.getString(R.string.auth_pending), text("session_status"));
        run("prompt error 7");
        assertEquals(activity.getString(R.string.auth_unavailable), text("session_status"));
        run("tap lock_unlock", "prompt error 10");
        assertEquals(activity.getString(R.string.auth_failed), text("session_status"));

        run("tap lock_unlock", "prompt success");
        assertNotNull(view("device_spinner"));

        // The disconnect button on the lock screen logs out instead of unlocking.
        run("stop", "start", "tap lock_disconnect");
        assertNotNull(view("login_email"));
        assertFalse(activity.apiClient.isLoggedIn());
    }

    @Test
    public void sessionCheckFollowsTheStatus() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // The site out of reach, with a session cookie: the main screen, with the warning.
        site.stop();
        activity.showLoginScreen();
        device.settle();
        assertNotNull(view("device_spinner"));
        assertEquals(activity.getString(R.string.history_startup_error), text("header_title"));

        // A session the site no longer knows: 401, the cookies are dropped, back to sign-in.
        site = SiteServer.start();
        ApiClient.baseUrl = site.url();
        activity.showLoginScreen();
        device.settle();
        assertNotNull(view("login_email"));
        assertFalse(activity.apiClient.hasValidCookies());
    }

    @Test
    public void logsOut() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        run("tap logout_button");
        assertNotNull(view("login_email"));
        assertFalse(activity.apiClient.isLoggedIn());
        // Logout posts to the server, and the next launch still opens at sign-in.
        assertTrue(site.requests.contains("POST /api/mobile/logout"));
        run("launch");
        assertNotNull(view("login_email"));
    }
}
