/*
 * Receives biometric prompt results for the main activity and shows them in the session_status
 * text. Error and success both clear authInProgress. Success also needs valid session cookies;
 * without them the user goes back to sign-in.
 */
package app.ui;

import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import one.truetrace.app.MainActivity;
import one.truetrace.app.R;

public final class MainActivityStatusHandler extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;

    public MainActivityStatusHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAuthenticationError(int code, CharSequence message) {
        MainActivity mainActivity = this.activity;
        mainActivity.authInProgress = false;
        TextView status = mainActivity.findViewById(R.id.session_status);
        // The status view may be absent from the current layout, so every update is null-checked.
        if (status != null) {
            // Cancellation by the user, the negative button or the system shows auth_failed; any
            // other error code shows auth_unavailable.
            status.setText(code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    || code == BiometricPrompt.ERROR_CANCELED
                    ? R.string.auth_failed : R.string.auth_unavailable);
        }

    }

    @Override
    public final void onAuthenticationFailed() {
        // A rejected biometric leaves the prompt open, so authInProgress stays set and only the
        // status text changes.
        TextView status = activity.findViewById(R.id.session_status);
        if (status != null) status.setText(R.string.auth_pending);

    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        MainActivity mainActivity = this.activity;
        mainActivity.authInProgress = false;
        if (!mainActivity.apiClient.hasValidCookies()) {
            // No valid session: back to the sign-in screen.
            mainActivity.showLogin();
            return;
        }
        // awaitingAuth is set before showLoginScreen is called.
        mainActivity.awaitingAuth = true;
        mainActivity.showLoginScreen();
    }
}
