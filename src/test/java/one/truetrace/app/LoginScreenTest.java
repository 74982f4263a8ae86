package one.truetrace.app;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @Test
    public void showsLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.loginButton.performClick();
        assertEquals(activity.getString(R.string.login_empty), activity.loginErrorView.getText().toString());
        assertEquals(View.VISIBLE, activity.loginErrorView.getVisibility());
    }
}
