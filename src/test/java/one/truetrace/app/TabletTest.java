/*
 * Tests the tablet layout under landscape tablet qualifiers. It covers module tabs and the columns
 * each one shows, vehicle search and filters, and the web modules that load site pages with the
 * session. It also covers page errors and retry, downloads saved through a document picker, back
 * navigation through web history, external links, and stale cookie callbacks. shell() signs in and
 * returns the VehiclePanel, and page() reads the last URL the web view recorded.
 */
package one.truetrace.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.ui.CookieCallback;
import app.ui.VehiclePanel;
import app.ui.WebViewController;

@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
public class TabletTest extends AppTestCase {
    VehiclePanel shell() throws Exception {
        signIn("marie@exemple.ca", "Trace2026!");
        return activity.tabletLayout;
    }

    String page() {
        return device.web.history.get(device.web.history.size() - 1);
    }

    @Test
    public void tabsSwitchModulesTitlesAndColumns() throws Exception {
        VehiclePanel shell = shell();
        // There are eleven tabs, and the default one is live tracking.
        assertEquals(11, shell.tabs.size());
        assertEquals("Suivi en direct", text("tablet_title"));
        // Tabs are tapped by their label. Each module sets its title and its own mix of visible
        // columns.
        run("tap Trajets");
        assertEquals("Trajets et historique", text("tablet_title"));
        assertEquals("trips", shell.selectedTab);
        assertEquals(View.GONE, shell.listColumn.getVisibility());
        assertEquals(View.VISIBLE, shell.rightColumn.getVisibility());
        run("tap Compte");
        assertEquals("Mon compte", text("tablet_title"));
        assertEquals(View.GONE, shell.vehicleHeader.getVisibility());
        assertEquals(View.GONE, shell.rightColumn.getVisibility());
        run("tap Zones");
        assertEquals("Zones géographiques", text("tablet_title"));
        assertEquals(View.GONE, shell.leftColumn.getVisibility());
        assertEquals(View.VISIBLE, shell.overlay.getVisibility());

        // Each rotate turns the columns between vertical and horizontal.
        run("rotate");
        assertEquals(LinearLayout.VERTICAL, shell.columns.getOrientation());
        run("rotate");
        assertEquals(LinearLayout.HORIZONTAL, shell.columns.getOrientation());
    }

    @Test
    public void vehicleListSearchFiltersAndChoice() throws Exception {
        VehiclePanel shell = shell();
        // The count reads as visible over total.
        assertEquals("3 / 3 véhicule(s)", text("vehicle_count"));
        // The search is case-insensitive and also matches the serial number.
        run("type vehicle_search tt-1003");
        assertEquals(1, shell.vehicleList.getChildCount());
        run("type vehicle_search fourgon");
        assertTrue(((android.widget.TextView) shell.vehicleList.getChildAt(0)).getText().toString().startsWith("Fourgon 2"));
        // An empty search clears the text filter. The online and offline filters then split the
        // three vehicles into 1 and 2.
        run("type vehicle_search ", "tap filter_online");
        assertEquals("1 / 3 véhicule(s)", text("vehicle_count"));
        run("tap filter_offline");
        assertEquals("2 / 3 véhicule(s)", text("vehicle_count"));
        // Picking list row 2 selects id 13 both in the activity and in the panel.
        run("tap filter_all", "pick vehicle_list 2");
        assertEquals(13, activity.selectedDeviceId);
        assertEquals(13, shell.selectedId);
    }

    @Test
    public void webModulesLoadTheirPagesWithTheSession() throws Exception {
        shell();
        String[][] modules = {{"Vue d’ensemble", "/fr/dashboard"}, {"Véhicules", "/fr/dashboard/devices"}, {"Alertes", "/fr/dashboard/alerts"},
                {"Zones", "/fr/dashboard/geofences"}, {"Commandes", "/fr/dashboard/orders"}, {"Abonnements", "/fr/dashboard/subscriptions"},
                {"Activer un GPS", "/fr/dashboard/activate"}};
        // Each web module loads the site URL plus its path and gets status 200.
        for (String[] module : modules) {
            run("tap " + module[0]);
            assertEquals(site.url() + module[1], page());
            assertEquals(200, device.web.status);
        }
        WebView view = activity.webPanel.webView;
        // After loading, a script setting data-theme is run, and the user agent gets a tablet
        // suffix.
        assertTrue(Shadows.shadowOf(view).getLastEvaluatedJavascript().contains("data-theme"));
        assertTrue(view.getSettings().getUserAgentString().endsWith(" TrackerTablet/3.0"));
    }

    @Test
    public void staleOrFailedPagesGoBackToTheSessionCheckOrOfferARetry() throws Exception {
        shell();
        run("tap Alertes");
        site.stop();
        // With the server down, a refresh shows the connection message and a retry button.
        run("tap Actualiser");
        assertEquals("Connexion indisponible. Vérifiez le réseau puis réessayez.",
                activity.webPanel.errorText.getText().toString());
        assertTrue(activity.webPanel.retryButton.isShown());

        site = stub.SiteServer.start();
        app.ui.ApiClient.baseUrl = site.url();
        // The retry reloads pendingUrl with a cookie the server does not know. The session check
        // gets 401 and returns to sign-in.
        activity.webPanel.pendingUrl = site.url() + "/fr/dashboard/alerts";
        CookieManager.getInstance().setCookie(site.url(), "PHPSESSID=inconnu");
        run("tap Réessayer");
        assertTrue(site.requests.contains("GET /api/mobile/me"));
        assertNotNull(view("login_email"));
    }

    @Test
    public void downloadIsSavedToThePickedDocument() throws Exception {
        shell();
        // Following the export link opens a document picker titled with the file name. The "file"
        // command then gives it a result, and the download is written there.
        run("tap Véhicules", "link /fr/dashboard/devices/export.csv");
        Intent picker = Shadows.shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("vehicules.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        File file = new File(Files.createTempDirectory("download").toFile(), "vehicules.csv");
        run("file " + file);
        String csv = Files.readString(file.toPath());
        assertTrue(csv.startsWith("id,nom,serie,derniere_position\n11,Camion 1,TT-1001,"));
        // The file holds the header plus one row per vehicle: four lines.
        assertEquals(4, csv.split("\n").length);
    }

    @Test
    public void backGoesThroughTheWebHistoryThenLeaves() throws Exception {
        shell();
        run("tap Véhicules", "link /fr/dashboard/alerts");
        // The first back returns to the previous web page. The next back, with no web history
        // left, finishes the activity.
        run("back");
        assertEquals(site.url() + "/fr/dashboard/devices", page());
        assertFalse(activity.isFinishing());
        run("back");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalUrlsLeaveTheWebView() throws Exception {
        shell();
        run("tap Alertes");
        WebViewController panel = activity.webPanel;
        // URLs on the site and the listed gateway path stay in the web view and return false.
        assertFalse(panel.handleExternalUrl(site.url() + "/fr/dashboard/orders"));
        assertFalse(panel.handleExternalUrl("https://gateway.moneris.com/chkt/display"));
        assertTrue(panel.handleExternalUrl("http://exemple.org/"));
        // Plain http and javascript: URLs are consumed without starting anything.
        assertTrue(panel.handleExternalUrl("javascript:alert(1)"));
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        // Each remaining URL is consumed and handed to a new activity with the URL as its data.
        for (String url : new String[]{"https://gateway.moneris.com:8443/x", "https://exemple.org/aide", "mailto:aide@exemple.ca", "tel:+15145550142", "geo:45.5,-73.6"}) {
            assertTrue(panel.handleExternalUrl(url));
            assertEquals(url, Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void lateCookieCallbacksOfAnOlderRestoreAreDropped() throws Exception {
        shell();
        run("tap Alertes");
        WebViewController panel = activity.webPanel;
        WebView view = panel.webView;
        CookieManager cookies = CookieManager.getInstance();
        // A callback from an older generation is ignored, so the page does not change.
        new CookieCallback(panel, panel.generation - 1, cookies, "PHPSESSID=ancien", site.url() + "/fr/dashboard/orders").onReceiveValue(true);
        device.settle();
        assertEquals(site.url() + "/fr/dashboard/alerts", page());
        // After the web view is destroyed, even a current-generation callback loads nothing. The
        // last load stays "about:blank".
        panel.destroyWebView();
        new CookieCallback(panel, panel.generation, cookies, "PHPSESSID=ancien", site.url() + "/fr/dashboard/orders").onReceiveValue(true);
        assertEquals("about:blank", Shadows.shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void truncateTextKeepsTheFirst5120Characters() {
        // null stays null, short text is unchanged, and longer text is cut to 5120 characters.
        assertNull(WebViewController.truncateText(null));
        assertEquals("court", WebViewController.truncateText("court"));
        assertEquals(5120, WebViewController.truncateText("x".repeat(6000)).length());
    }
}
