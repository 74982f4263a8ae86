/*
 * Runs Session.run as one JUnit request, passes --tablet on through the device.tablet property,
 * prints each failure's trace and exits with 1 on any failure.
 */
package stub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.ApiClient;

/**
 * The start command (./start [--tablet]): starts the site's stand-in, points the app's base-URL
 * setting at it and runs the real MainActivity in Robolectric, on a phone or, with --tablet, on a
 * tablet (smallest width 800 dp), reading device commands on standard input.
 */
public final class Start {
    public static void main(String[] args) {
        System.setProperty("device.tablet", String.valueOf(java.util.Arrays.asList(args).contains("--tablet")));
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = FileChooserResult.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            SiteServer site = SiteServer.start();
            ApiClient.baseUrl = site.url();
            if (Boolean.getBoolean("device.tablet")) RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-xlarge-land");
            Device device = new Device(System.out);
            device.launch();
            device.session(Device.stdin());
            site.stop();
        }
    }
}
