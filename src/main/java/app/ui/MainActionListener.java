/*
 * Dispatches clicks on the main screen to the activity by actionId. Some actions only call an
 * activity method or switch module. The network actions build a JSON payload from screen fields,
 * post it through the activity's API client and hand the reply to a ResultHandler whose number
 * selects how the result is processed. Trip-range actions reset the custom dates before reloading,
 * and the replay actions drive a PlaybackTicker on the UI handler.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;

import java.util.Calendar;

import one.truetrace.app.MainActivity;
import one.truetrace.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActionListener implements View.OnClickListener {
    public final int actionId;
    public final MainActivity activity;

    public MainActionListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (actionId) {
            case 0:
                activity.submitTwoFactorCode();
                return;
            case 1:
                // Marks the two-factor form busy before the resend request; ResultHandler 11
                // receives the reply.
                activity.setTwoFactorBusy(true);
                JSONObject resendPayload = new JSONObject();
                // put with constant string keys and values does not throw here, so the exception
                // is ignored.
                try {
                    resendPayload.put("action", "resend");
                } catch (JSONException ignored) {
                }
                activity.apiClient.postJson("/api/mobile/2fa", resendPayload, new ResultHandler(activity, 11));
                return;
            case 2: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("action", "cancel");
                } catch (JSONException ignored) {
                }
                // Cancel sets no busy state; its reply goes to ResultHandler 10.
                activity.apiClient.postJson("/api/mobile/2fa", payload, new ResultHandler(activity, 10));
                return;
            }
            case 3:
                activity.toggleTheme();
                return;
            case 4:
                activity.loadPositions(true);
                return;
            case 5: {
                // Each profile value is read through readText and sent under its server key.
                JSONObject payload = new JSONObject();
                try {
                    payload.put("first_name", activity.readText(activity.firstNameField));
                    payload.put("last_name", activity.readText(activity.lastNameField));
                    payload.put("email", activity.readText(activity.emailField));
                    payload.put("phone", activity.readText(activity.phoneField));
                    payload.put("address", activity.readText(activity.addressField));
                    payload.put("city", activity.readText(activity.cityField));
                    payload.put("province", activity.readText(activity.provinceField));
                    payload.put("postal_code", activity.readText(activity.postalCodeField));
                    payload.put("current_password", activity.readText(activity.notesField));
                } catch (JSONException ignored) {
                }
                activity.showError("Enregistrement du profil...", false);
                activity.apiClient.postJson("/api/mobile/profile", payload, new ResultHandler(activity, 8));
                return;
            }
            case 6: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("current_password", activity.readText(activity.currentPasswordField));
                    payload.put("new_password", activity.readText(activity.newPasswordField));
                    payload.put("confirm_password", activity.readText(activity.confirmPasswordField));
                } catch (JSONException ignored) {
                }
                activity.showError("Changement du mot de passe...", false);
                activity.apiClient.postJson("/api/mobile/password", payload, new ResultHandler(activity, 7));
                return;
            }
            // Actions 7 to 10 switch the visible module by name.
            case 7:
                activity.switchModule("live");
                return;
            case 8:
                activity.switchModule("diagnostics");
                return;
            case 9:
                activity.switchModule("trips");
                return;
            case 10:
                activity.switchModule("account");
                return;
            case 11:
                activity.toggleTheme();
                return;
            case 12:
                // Refresh is cancelled before the logout request is posted; ResultHandler 9
                // handles the reply.
                activity.cancelRefresh();
                activity.apiClient.postJson("/api/mobile/logout", new JSONObject(), new ResultHandler(activity, 9));
                return;
            case 13: {
                // The email is trimmed but the password is sent exactly as typed, so spaces in a
                // password are kept.
                String email = activity.emailInput.getText().toString().trim();
                String password = activity.passwordInput.getText().toString();
                // Empty email or password shows the login_empty message, and no request is sent.
                if (email.isEmpty() || password.isEmpty()) {
                    activity.loginErrorView.setText(R.string.login_empty);
                    activity.loginErrorView.setVisibility(View.VISIBLE);
                    return;
                }
                // The login form is marked busy before the request; ResultHandler 1 handles the
                // reply.
                activity.setLoginBusy(true);
                JSONObject payload = new JSONObject();
                try {
                    payload.put("email", email);
                    payload.put("password", password);
                } catch (JSONException e) {
                    // Strings only.
                }
                activity.apiClient.postJson("/api/mobile/login", payload, new ResultHandler(activity, 1));
                return;
            }
            case 14:
                activity.loadDiagnostics();
                return;
            case 15:
                activity.loadTrips();
                return;
            // Actions 16 to 19 clear any custom from and to dates so that the preset tripRangeDays
            // value (1, -1, 7 or 30) takes effect on reload.
            case 16:
                activity.tripFromDate = null;
                activity.tripToDate = null;
                activity.tripRangeDays = 1;
                activity.loadTrips();
                return;
            case 17:
                activity.tripFromDate = null;
                activity.tripToDate = null;
                activity.tripRangeDays = -1;
                activity.loadTrips();
                return;
            case 18:
                activity.tripFromDate = null;
                activity.tripToDate = null;
                activity.tripRangeDays = 7;
                activity.loadTrips();
                return;
            case 19:
                activity.tripFromDate = null;
                activity.tripToDate = null;
                activity.tripRangeDays = 30;
                activity.loadTrips();
                return;
            case 20:
                // Acts as a play and pause toggle. A running replay stops; otherwise playback
                // starts only if positions are loaded.
                if (activity.replayPlaying) {
                    activity.stopReplay();
                } else if (!activity.replayPositions.isEmpty()) {
                    // Resume position: if the playhead is at the end, start over.
                    if (activity.replayIndex >= activity.replayPositions.size() - 1) activity.replayIndex = 0;
                    activity.replayPlaying = true;
                    if (activity.replayPlayButton != null) activity.replayPlayButton.setText("Pause");
                    // The previous task is removed before a new ticker is posted, so only one
                    // replay loop runs. Two loops would each advance replayIndex on every tick.
                    activity.uiHandler.removeCallbacks(activity.replayTask);
                    activity.replayTask = new PlaybackTicker(activity, 1);
                    activity.uiHandler.post(activity.replayTask);
                }
                return;
            case 21:
                // Stop also rewinds to the first position and redraws it.
                activity.stopReplay();
                activity.replayIndex = 0;
                activity.updateReplay();
                return;
            case 22:
                activity.toggleTheme();
                return;
            case 23:
                activity.authenticate();
                return;
            case 25: {
                // The custom period starts from today in the app's zone.
                Calendar today = Calendar.getInstance(TimeUtil.zone);
                // The picked start day goes to EndDatePickerListener, which then opens the
                // end-date picker.
                new DatePickerDialog(activity, new EndDatePickerListener(activity), today.get(Calendar.YEAR),
                        today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
                return;
            }
            case 26:
                // The label and the flag are read back by ResultHandler 0 when the picker answers.
                activity.filterLabel = activity.reportTitle();
                activity.skipStopCleanup = true;
                // Asks the system file picker to create a CSV document, suggested as trajets.csv;
                // firstResultLauncher receives the chosen location.
                activity.firstResultLauncher.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
                        .putExtra(Intent.EXTRA_TITLE, "trajets.csv"));
                return;
            // Any other actionId, including 24, clears the session locally and shows the login
            // screen without calling the server.
            default:
                activity.apiClient.clearSession();
                activity.showLogin();
                return;
        }
    }
}
