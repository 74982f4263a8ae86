/*
 * Checks the diagnostics text for the chosen vehicle, its default values and its error case. It
 * also covers the account screen's profile and password forms. Each test signs in through the
 * activity and drives it with device commands. The site server's canned account data and request
 * log are read back to confirm what was shown and sent.
 */
package one.truetrace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.ViewUpdateTask;

public class DiagnosticsAndAccountTest extends AppTestCase {
    @Test
    public void diagnosticsOfTheChosenVehicle() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        run("tap nav_diagnostics");
        String truck = text("diagnostics_text");
        assertTrue(truck.startsWith("Camion 1\n\nEtat OBD : ok\nCondition : attention\nCodes defaut : 2\nCodes : P0420, P0171\n\nScore conduite : "));

        run("pick device_spinner 1");
        assertTrue(text("diagnostics_text").startsWith("Fourgon 2\n\nEtat OBD : ok\nCondition : normal\nCodes defaut : 0\n\n"));
        // Counts the diagnostics requests for device 12 before the refresh, so the assertion after
        // it proves the tap sent exactly one more.
        long asked = site.requests.stream().filter(r -> r.startsWith("GET /api/device/diagnostics?device_id=12")).count();
        run("tap diagnostics_refresh");
        assertEquals(asked + 1, site.requests.stream().filter(r -> r.startsWith("GET /api/device/diagnostics?device_id=12")).count());
    }

    @Test
    public void diagnosticsTextDefaults() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        run("tap nav_diagnostics");
        // The task is built directly with the activity's current token and selected device, so it
        // is applied like a real reply. With "{}", every field falls back to its default.
        new ViewUpdateTask(activity, activity.diagnosticsToken, activity.selectedDevice(), 200, "{}", 0).run();
        assertEquals("Camion 1\n\nEtat OBD : -\nCondition : normal\nCodes defaut : 0\n\nScore conduite : 0/100\n"
                + "Distance 7 jours : 0.00 km\nVitesse max : 0 km/h\nFreinages brusques : 0\nAccelerations brusques : 0\nSurvitesse : 0",
                text("diagnostics_text"));
        // A 500 with an error body replaces the whole text with just the message.
        new ViewUpdateTask(activity, activity.diagnosticsToken, activity.selectedDevice(), 500, "{\"error\":\"Panne OBD\"}", 0).run();
        assertEquals("Panne OBD", text("diagnostics_text"));
    }

    @Test
    public void profileIsSavedAndShownAgainAfterTheSessionCheck() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        run("tap nav_account");
        assertTrue(text("account_summary").startsWith("Nom : Marie Tremblay\nCourriel : marie@exemple.ca\nAppareils visibles : 3"));

        // The server rejects the save, and its message is shown as is.
        run("type account_city Laval", "type account_current_password mauvais", "tap account_save");
        assertEquals("Mot de passe actuel incorrect.", text("account_message"));

        run("type account_current_password Trace2026!", "tap account_save");
        assertEquals("Profil mis a jour.", text("account_message"));
        // After a successful save the current-password field is emptied.
        assertEquals("", text("account_current_password"));

        // Going back through the session check and settling reloads the account. The city shown
        // now comes from the server, not from the old form.
        activity.showLoginScreen();
        device.settle();
        run("tap nav_account");
        assertEquals("Laval", text("account_city"));
    }

    @Test
    public void passwordIsChangedThenSignsIn() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        // The confirmation differs from the new password, so the change is refused with its own
        // message.
        run("tap nav_account", "type password_current Trace2026!", "type password_new Nouveau2027", "type password_confirm Autre2027",
                "tap password_save");
        assertEquals("La confirmation ne correspond pas au nouveau mot de passe.", text("account_message"));

        run("type password_confirm Nouveau2027", "tap password_save");
        assertEquals("Mot de passe mis a jour.", text("account_message"));
        assertEquals("", text("password_new"));

        run("tap logout_button");
        // After the change the old password fails and the new one reaches the main screen.
        signIn("marie@exemple.ca", "Trace2026!");
        assertEquals("Courriel ou mot de passe invalide.", text("login_error"));
        signIn("marie@exemple.ca", "Nouveau2027");
        assertNotNull(view("device_spinner"));
    }
}
