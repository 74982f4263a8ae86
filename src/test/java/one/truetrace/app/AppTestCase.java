/*
 * Base for the app tests. Before each test it starts a fresh SiteServer, clears ApiClient's static
 * instance and aims the static baseUrl at the server. It then builds a Device whose printed output
 * is thrown away, and after the test it stops the server. Helpers drive MainActivity through
 * Device's text commands and look views up by their names.
 */
package one.truetrace.app;

import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.ApiClient;
import stub.Device;
import stub.FileChooserResult;
import stub.SiteServer;

/** Each test gets a fresh site stand-in and the device around the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileChooserResult.class)
public abstract class AppTestCase {
    SiteServer site;
    Device device;
    MainActivity activity;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start();
        // Both fields are static, so without this reset a test would reuse the previous test's
        // client and its server port.
        ApiClient.instance = null;
        ApiClient.baseUrl = site.url();
        device = new Device(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void stopSite() {
        site.stop();
    }

    MainActivity launch() {
        return activity = device.launch();
    }

    /** Runs device commands, as the start reads them. */
    void run(String... commands) throws IOException {
        for (String command : commands) device.run(command);
    }

    MainActivity signIn(String email, String password) throws IOException {
        // Only the first call launches, so a second call just retypes the credentials on the
        // screen already shown, such as after a failed attempt.
        if (activity == null) launch();
        run("type login_email " + email, "type login_password " + password, "tap login_button");
        return activity;
    }

    View view(String name) {
        return device.view(name);
    }

    String text(String name) {
        View view = view(name);
        // Returns null when no view has that name; a found view is assumed to be a TextView, or
        // the cast fails.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    boolean shown(String name) {
        View view = view(name);
        // isShown also needs every ancestor to be visible, not just the view itself.
        return view != null && view.isShown();
    }
}
