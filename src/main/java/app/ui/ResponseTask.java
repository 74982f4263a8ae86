/*
 * Handles one HTTP result on the UI thread, with its behaviour chosen by kind: 0 login, 1 startup
 * session check, 2 two-factor resend, 3 two-factor verify, 4 profile update, 5 password change.
 * Any other kind forwards the code and body to a PendingResult's receiver. Kinds 0 to 5 cast the
 * target to MainActivity and read the body as a String, while the default casts the target to
 * PendingResult, so kind and target type must agree or a ClassCastException follows. The sign-in
 * success paths set awaitingAuth and parse the profile before showMainScreen.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import java.io.Serializable;

import one.truetrace.app.MainActivity;
import one.truetrace.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import relay.PendingResult;

public final class ResponseTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int code;
    public final Serializable body;

    public ResponseTask(Object target, int code, Serializable body, int kind) {
        this.kind = kind;
        this.target = target;
        this.code = code;
        this.body = body;
    }

    @Override
    public final void run() {
        Serializable serializable = body;
        int i = code;
        Object obj = target;
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) obj;
                // This is cleared first so the login controls are enabled again whatever the
                // outcome.
                activity.setLoginBusy(false);
                String bodyStr = (String) serializable;
                if (i == 200) {
                    activity.awaitingAuth = true;
                    activity.startupFailed = false;
                    activity.parseProfile(bodyStr);
                    activity.showMainScreen();
                    return;
                }
                // A non-200 body may ask for a second factor. If the body is not JSON, the parse
                // error is swallowed and the generic login error below is shown.
                try {
                    JSONObject json = new JSONObject(bodyStr);
                    if (json.optBoolean("requires_2fa", false)) {
                        activity.showTwoFactor(json.optString("phone_hint", ""));
                        return;
                    }
                } catch (JSONException ignored) {}
                activity.loginErrorView.setText(ApiClient.parseError(bodyStr, activity.getString(R.string.error_login_failed)));
                activity.loginErrorView.setVisibility(View.VISIBLE);
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) obj;
                boolean hasCookie = activity.apiClient.hasValidCookies();
                // Maps the status to an outcome: 200 gives 1, 401 or 403 gives 3, and anything
                // else gives 2 when cookies are still valid and 4 otherwise. Example: a 500 with
                // valid cookies yields 2, a soft startup failure, while the same 500 with no
                // cookies yields 4, the plain login screen.
                int type = i == 200 ? 1 : (i == 401 || i == 403) ? 3 : hasCookie ? 2 : 4;
                if (type == 1) {
                    activity.awaitingAuth = true;
                    activity.parseProfile((String) serializable);
                    activity.showMainScreen();
                } else if (type == 2) {
                    activity.awaitingAuth = true;
                    // The main screen opens without a profile, and startupFailed marks the startup
                    // as having failed softly.
                    activity.startupFailed = true;
                    activity.showMainScreen();
                    if (activity.headerTitle != null) {
                        activity.headerTitle.setText(R.string.history_startup_error);
                        activity.headerTitle.setTextColor(activity.getColor(R.color.warning));
                    }
                } else if (type == 3) {
                    // Only outcome 3 drops the stored session, because the server rejected it;
                    // outcome 4 keeps the session and just shows login.
                    activity.apiClient.clearSession();
                    activity.showLogin();
                } else {
                    activity.showLogin();
                }
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) obj;
                activity.setTwoFactorBusy(false);
                if (i == 200) {
                    // The code field is emptied on success so that a newly sent code can be typed.
                    activity.codeInput.setText("");
                    Toast.makeText(activity, R.string.success_2fa_resent, Toast.LENGTH_SHORT).show();
                } else {
                    activity.loginErrorView.setText(ApiClient.parseError((String) serializable, activity.getString(R.string.error_2fa_resend_failed)));
                    activity.loginErrorView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) obj;
                activity.setTwoFactorBusy(false);
                String body3 = (String) serializable;
                if (i == 200) {
                    activity.awaitingAuth = true;
                    activity.startupFailed = false;
                    activity.parseProfile(body3);
                    activity.showMainScreen();
                } else {
                    activity.loginErrorView.setText(ApiClient.parseError(body3, activity.getString(R.string.error_2fa_failed)));
                    activity.loginErrorView.setVisibility(View.VISIBLE);
                    // Clearing and refocusing the code field lets the user retry at once.
                    activity.codeInput.setText("");
                    activity.codeInput.requestFocus();
                }
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) obj;
                String body4 = (String) serializable;
                if (i == 200) {
                    // The profile is parsed again from the response body before refreshAccountInfo
                    // redraws the account view.
                    activity.parseProfile(body4);
                    // The field may be null, so it is checked before use, as the password fields
                    // are below.
                    if (activity.notesField != null) {
                        activity.notesField.setText("");
                    }
                    activity.refreshAccountInfo();
                    // Success messages pass false to showError and failure messages pass true.
                    activity.showError("Profil mis a jour.", false);
                } else if (i == 401) {
                    activity.apiClient.clearSession();
                    activity.showLogin();
                } else {
                    activity.showError(ApiClient.parseError(body4, "Impossible de mettre a jour le profil."), true);
                }
                break;
            }
            case 5: {
                MainActivity activity = (MainActivity) obj;
                if (i == 200) {
                    if (activity.currentPasswordField != null) {
                        activity.currentPasswordField.setText("");
                    }
                    if (activity.newPasswordField != null) {
                        activity.newPasswordField.setText("");
                    }
                    if (activity.confirmPasswordField != null) {
                        activity.confirmPasswordField.setText("");
                    }
                    activity.showError("Mot de passe mis a jour.", false);
                } else if (i == 401) {
                    activity.apiClient.clearSession();
                    activity.showLogin();
                } else {
                    activity.showError(ApiClient.parseError((String) serializable, "Impossible de changer le mot de passe."), true);
                }
                break;
            }
            default: {
                // Any kind above 5 lands here, and the PendingResult's receiver gets the raw code
                // and body on the UI thread.
                PendingResult pending = (PendingResult) obj;
                pending.receiver.deliver(i, serializable);
                break;
            }
        }
    }
}
