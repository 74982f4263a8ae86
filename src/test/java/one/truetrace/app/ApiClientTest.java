/*
 * Tests ApiClient against the local SiteServer that AppTestCase starts. It covers a login whose
 * session outlives the client object, a request made while the server is down, and pulling an
 * error message out of a reply. Callbacks may arrive on another thread, so each pushes a string
 * into a bounded queue. The test then blocks in reply() for up to ten seconds, where a timeout
 * returns null.
 */
package one.truetrace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.ui.ApiClient;

public class ApiClientTest extends AppTestCase {
    /**
     * Capacity 4 is enough for one test's replies; add throws IllegalStateException if the queue
     * is already full.
     */
    final BlockingQueue<String> replies = new ArrayBlockingQueue<>(4);

    String reply() throws InterruptedException {
        return replies.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void sessionCookieSurvivesANewClient() throws Exception {
        ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
        client.postJson("/api/mobile/login", new JSONObject().put("email", "marie@exemple.ca").put("password", "Trace2026!"),
                (status, body) -> replies.add(status + ""));
        assertEquals("200", reply());

        // A client built afresh from the same Context already counts as logged in and is sent back
        // the account's own details, so the session cookie is kept outside the instance.
        // clearSession likewise removes it for every later client.
        ApiClient restarted = new ApiClient(RuntimeEnvironment.getApplication());
        assertTrue(restarted.isLoggedIn());
        restarted.getJson("/api/mobile/me", (status, body) -> replies.add(status + " " + body));
        String me = reply();
        assertTrue(me.startsWith("200 ") && me.contains("marie@exemple.ca"));

        restarted.clearSession();
        assertFalse(new ApiClient(RuntimeEnvironment.getApplication()).hasValidCookies());
    }

    @Test
    public void failedRequestAnswersStatusZero() throws Exception {
        // The server is stopped before the request, and the failure is reported through the same
        // callback as status 0 with an empty body, giving "0[]".
        site.stop();
        new ApiClient(RuntimeEnvironment.getApplication()).getJson("/api/mobile/me", (status, body) -> replies.add(status + "[" + body + "]"));
        assertEquals("0[]", reply());
    }

    @Test
    public void parseErrorTakesTheMessageElseTheFallback() {
        // The "error" field wins when present; a JSON body without it, a non-JSON body and null
        // all yield the fallback.
        assertEquals("Code invalide.", ApiClient.parseError("{\"error\":\"Code invalide.\"}", "repli"));
        assertEquals("repli", ApiClient.parseError("{\"user\":{}}", "repli"));
        assertEquals("repli", ApiClient.parseError("<html>502</html>", "repli"));
        assertEquals("repli", ApiClient.parseError(null, "repli"));
    }
}
