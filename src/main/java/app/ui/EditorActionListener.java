/*
 * Lets the keyboard's Done action submit the two-factor code through the activity. This is the
 * same call the submit button makes through MainActionListener action 0.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import one.truetrace.app.MainActivity;

/** Soumission du code 2FA depuis le clavier. */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        MainActivity activity = this.activity;
        // Returning true consumes Done; any other IME action returns false, so the text view keeps
        // its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.submitTwoFactorCode();
            return true;
        }
        return false;
    }
}
