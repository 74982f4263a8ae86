package one.truetrace.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import app.ui.ActivityHolder;
import app.ui.BackCallback;
import app.ui.DeviceSelectionListener;
import app.ui.PositionsCallback;
import app.ui.SystemBarInsetsListener;
import app.ui.AnimationRemoveListener;
import app.ui.ApiClient;
import app.ui.ChromeClient;
import app.ui.CheckedChangeListener;
import app.ui.DownloadHandler;
import app.ui.EditorActionListener;
import app.ui.MainActionListener;
import app.ui.MainActivityStatusHandler;
import app.ui.MarkerAnimationListener;
import app.ui.MarkerInfoWindowAdapter;
import app.ui.PageClient;
import app.ui.PlaybackTicker;
import app.ui.ResponseForwarder;
import app.ui.ResultHandler;
import app.ui.SeekBarListener;
import app.ui.ThemedArrayAdapter;
import app.ui.TimeUtil;
import app.ui.TripItemClickListener;
import app.ui.TripResponseCallback;
import app.ui.UiTask;
import app.ui.Vehicle;
import app.ui.VehiclePanel;
import app.ui.ClickDispatcher;
import app.ui.WebViewController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that the map fragment created in showMainScreen hands its
 * GoogleMap back through onMapReady. Fields are public, and the listener, callback and ticker
 * helpers receive this activity in their constructors.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Handler on the main looper. The refresh and replay tickers are posted here, and
     * cancelRefresh and stopReplay remove them by reference.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Order matters: populateDeviceSpinner builds the spinner labels in this order, so a spinner
     * position is also an index into this list.
     */
    public final ArrayList<Vehicle> devices = new ArrayList<>();
    /**
     * Keyed by vehicleId. It is cleared together with markerTimes whenever the map or the layout
     * is replaced, because the Marker objects belong to the old map.
     */
    public final LinkedHashMap<Integer, Marker> deviceMarkers = new LinkedHashMap<>();
    /**
     * Holds at most one running animator per vehicle. animateMarker cancels and replaces the
     * previous entry, and clearAnimators cancels them all.
     */
    public final LinkedHashMap<Integer, ValueAnimator> markerAnimators = new LinkedHashMap<>();
    /**
     * Wall-clock milliseconds of each vehicle's last marker creation or move, used to size the
     * next animation so it lasts about as long as the gap between updates.
     */
    public final LinkedHashMap<Integer, Long> markerTimes = new LinkedHashMap<>();
    /**
     * Trail of the live vehicle. addRoutePoint caps it at 500 points, and drawRoute turns it into
     * routePolyline.
     */
    public final ArrayList<LatLng> routePoints = new ArrayList<>();
    /**
     * Trip objects from the trip list response. An entry's index equals the index of its row in
     * tripListLayout, which highlightSelectedTrip relies on.
     */
    public final ArrayList<JSONObject> trips = new ArrayList<>();
    /**
     * Points of the selected trip. replayIndex points into this list and is clamped before use.
     */
    public final ArrayList<JSONObject> replayPositions = new ArrayList<>();
    /**
     * Start and end markers and the speed-coloured segments of trips; clearTripMapObjects removes
     * both lists and the replay marker together.
     */
    public final ArrayList<Marker> tripMarkers = new ArrayList<>();
    public final ArrayList<Polyline> tripPolylines = new ArrayList<>();
    /**
     * Set to -1 when no device is selected.
     */
    public int selectedDeviceId = -1;
    /**
     * A value of -1 or any id other than the shown device makes the next showVehicle fetch fresh
     * history instead of extending the current trail.
     */
    public int lastRenderedDeviceId = -1;
    /**
     * A value of -1 selects yesterday, 1 or less selects today only, and any other N selects the
     * last N calendar days including today. It is ignored when both tripFromDate and tripToDate
     * are set.
     */
    public int tripRangeDays = 7;
    public int replayIndex = 0;
    /**
     * Index into trips of the highlighted row, or -1 when none is selected.
     */
    public int selectedTripIndex = -1;
    /**
     * Cycles "auto", "light", "dark" through toggleTheme and is persisted under "theme_mode".
     * darkTheme holds the palette actually in use.
     */
    public String themeMode = "auto";
    public boolean darkTheme = true;
    public String userFullName = "";
    public String userEmail = "";
    public String userFirstName = "";
    public String userLastName = "";
    public String userPhone = "";
    public String userAddress = "";
    public String userCity = "";
    public String userProvince = "";
    public String userPostalCode = "";
    /**
     * Custom range bounds, taken as date-only text because loadTrips appends the start and end
     * time of day. They take effect only when both are non-null.
     */
    public String tripFromDate;
    public String tripToDate;
    public String pendingMessage;
    public int replaySpeed = 5;
    public SharedPreferences prefs;
    public ApiClient apiClient;
    /**
     * Set when biometric unlock is unavailable and the session check screen is shown instead.
     * onStart and onStop read it together with screenReady.
     */
    public boolean awaitingAuth;
    /**
     * Keeps authenticate from opening a second prompt while one is pending.
     */
    public boolean authInProgress;
    /**
     * When true, onStop only stops the tickers and keeps the web panel.
     */
    public boolean skipStopCleanup;
    public boolean resumed;
    public String filterLabel;
    public BiometricPrompt.PromptInfo promptInfo;
    public BiometricPrompt promptManager;
    /**
     * Raised in populateDeviceSpinner before the adapter and selection are replaced.
     */
    public boolean populatingSpinner;
    /**
     * Cleared each time the main screen is built, so updateMarkers moves the camera to a vehicle
     * only once per main screen.
     */
    public boolean initialCameraSet;
    public boolean startupFailed;
    /**
     * True only while the main layout is shown; loadPositions does nothing without it, and every
     * other screen clears it.
     */
    public boolean screenReady;
    /**
     * Set by onStop when a logged-in main screen is hidden, and consumed by onStart to show the
     * lock again.
     */
    public boolean needsReauth;
    /**
     * Request generation counters. A value is captured or incremented when a request starts and is
     * incremented again on layout and module changes, so a callback holding an older value then
     * differs from the field.
     */
    public int screenToken;
    public int tripToken;
    public int diagnosticsToken;
    public String currentModule = "live";
    /**
     * Incremented only in setLayoutRes, so any layout swap makes the value captured by an earlier
     * loadPositions call differ from the field.
     */
    public int positionToken;
    public Spinner deviceSpinner;
    public TextView headerTitle;
    public TextView deviceDetails;
    public TextView obdCard;
    public TextView codesCard;
    public TextView mileageCard;
    public TextView accountCard;
    public TextView diagnosticsView;
    public TextView tripsView;
    public TextView tripCountView;
    public TextView distanceView;
    public TextView durationView;
    public TextView averageView;
    public TextView tripEmptyView;
    public LinearLayout tripListLayout;
    public View replayPanel;
    public Button replayPlayButton;
    public Button replayStopButton;
    public SeekBar replaySeekBar;
    public TextView replayStatusView;
    public SwitchMaterial satelliteSwitch;
    public TextView accountInfoView;
    public TextView errorView;
    public EditText firstNameField;
    public EditText lastNameField;
    public EditText emailField;
    public EditText phoneField;
    public EditText addressField;
    public EditText cityField;
    public EditText provinceField;
    public EditText postalCodeField;
    public EditText notesField;
    public EditText currentPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public View livePanel;
    public View mapPanel;
    public View legacyPanel;
    public View diagnosticsPanel;
    public View tripsPanel;
    public View accountPanel;
    public Button liveButton;
    public Button diagnosticsButton;
    public Button tripsButton;
    public Button accountButton;
    public EditText emailInput;
    public EditText passwordInput;
    public TextView loginErrorView;
    public ProgressBar loginProgress;
    public Button loginButton;
    public Button themeButton;
    public EditText codeInput;
    public Button verifyButton;
    public Button cancelButton;
    public ProgressBar loadingBar;
    public GoogleMap googleMap;
    public Polyline routePolyline;
    public Marker replayMarker;
    /**
     * Runnables posted to uiHandler. Each is null when nothing is scheduled, and it must be
     * removed before being replaced so that no two copies keep running.
     */
    public PlaybackTicker refreshTask;
    public PlaybackTicker replayTask;
    public boolean replayPlaying;
    public ImageView logoView;
    /**
     * Built on first use of a web module in switchModule and destroyed in setLayoutRes, in onStop
     * and in onDestroy.
     */
    public WebViewController webPanel;
    /**
     * Non-null only on the main screen when the smallest screen width is at least 600 dp.
     * setLayoutRes clears it, and showMainScreen creates it again.
     */
    public VehiclePanel tabletLayout;
    /**
     * Result launchers are registered as field initializers because registerForActivityResult must
     * run before the activity is started. Each launcher gets its own ResultHandler.
     */
    public final ActivityResultLauncher firstResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this, 0));

    /**
     * Below one kilometre it shows whole metres, otherwise one decimal in the device locale. For
     * example 0.456 gives "456 m" and 12.34 gives "12.3 km". Since 0.9996 is still below 1, it
     * rounds to "1000 m".
     */
    public static String formatDistance(double km) {
        if (km < 1) {
            return (Math.round(km * 1000)) + " m";
        }
        return String.format(Locale.getDefault(), "%.1f km", km);
    }

    public final ActivityResultLauncher secondResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this, 3));
    public final ActivityResultLauncher thirdResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this, 4));

    /**
     * URLEncoder turns a space into "+" and a colon into "%3A", so "yyyy-MM-dd HH:mm:ss" values
     * become safe query parameters. The fallback only replaces spaces and should not be reached,
     * because UTF-8 is always supported.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return value.replace(" ", "%20");
        }
    }

    /**
     * Returns "" for a null or empty array so callers can append the result unconditionally.
     */
    public static String formatCodes(JSONArray codes) {
        if (codes == null || codes.length() == 0) {
            return "";
        }

        // The leading newline lets the result be appended after existing text. At most four codes
        // are joined, and "..." marks more, so six codes give "\nCodes : A, B, C, D...".
        StringBuilder builder = new StringBuilder("\nCodes : ");
        int shown = Math.min(4, codes.length());
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(codes.optString(i));
        }
        if (codes.length() > shown) {
            builder.append("...");
        }
        return builder.toString();
    }

    /**
     * Seconds below a minute are dropped. For example 3725 gives "1 h 2 min", and 59 gives "0
     * min".
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return hours + " h " + minutes + " min";
        }
        return minutes + " min";
    }

    // True for the modules shown in the embedded web view rather than the native panels.
    public static boolean isWebModule(String tab) {
        return !"live".equals(tab) && !"trips".equals(tab) && !"diagnostics".equals(tab) && !"account".equals(tab);
    }

    /**
     * Both keys default to 0 when missing, and any point within 0.001 degree of 0,0 is treated as
     * no fix and returns null. Callers therefore skip such points when drawing or measuring.
     */
    public static LatLng parseLatLng(JSONObject object) {
        if (object == null) {
            return null;
        }

        double latitude = object.optDouble("lat", 0);
        double longitude = object.optDouble("lng", 0);
        if (Math.abs(latitude) < 0.001 && Math.abs(longitude) < 0.001) {
            return null;
        }

        return new LatLng(latitude, longitude);
    }

    /**
     * Shifts today by daysOffset calendar days in TimeUtil.zone and formats the result in that
     * zone, so -1 yields yesterday there whatever the device zone is.
     */
    public static String formatDate(int daysOffset, String pattern) {
        TimeZone zone = TimeUtil.zone;

        Calendar calendar = Calendar.getInstance(zone);
        calendar.add(Calendar.DAY_OF_YEAR, daysOffset);

        // Locale.US keeps the digits ASCII for the server. Digits and colons in a pattern are
        // literal text, so "yyyy-MM-dd 00:00:00" always gives midnight of the chosen day.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(zone);

        return formatter.format(new Date(calendar.getTimeInMillis()));
    }

    /**
     * A field the user is editing is left alone, and an unchanged value is not set again, since
     * setText resets the cursor and fires any text watchers.
     */
    public static void setTextIfUnfocused(EditText field, String text) {
        if (field == null || field.hasFocus()) {
            return;
        }

        String value = text == null ? "" : text;
        if (!value.equals(field.getText().toString())) {
            field.setText(value);
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden panels take no layout space. A null view is ignored
     * because some layouts lack certain panels.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // Local hour of sunrise or sunset, or null when the sun does not rise or set that day.
    public static Double computeSunTime(double latitude, double longitudeHour, int dayOfYear, boolean sunrise, TimeZone zone) {
        // The day number plus a fraction starts from a morning or evening reference hour, shifted
        // by the longitude in hours. The later steps derive the sun's longitude, right ascension
        // and declination from it.
        double epoch = dayOfYear + ((sunrise ? 6.0 : 18.0) - longitudeHour) / 24.0;
        double meanAnomaly = 0.9856 * epoch - 3.289;
        double trueLongitude = (meanAnomaly + 1.916 * Math.sin(Math.toRadians(meanAnomaly))
                + 0.020 * Math.sin(Math.toRadians(2 * meanAnomaly)) + 282.634) % 360;
        // Java's % keeps the sign of the dividend, so a negative remainder is moved back into 0 to
        // 360, for example -10 becomes 350.
        if (trueLongitude < 0) {
            trueLongitude += 360;
        }

        // atan only returns -90 to 90 degrees, so the right ascension can sit in the wrong
        // quadrant until it is corrected below.
        double rightAscension = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(trueLongitude)))) % 360;
        if (rightAscension < 0) {
            rightAscension += 360;
        }

        // This moves the right ascension into the same 90-degree quadrant as the true longitude
        // and converts it to hours. For example, a longitude of 200 degrees gives atan of about
        // 18.5, which becomes 198.5 degrees and then about 13.2 hours.
        double longitudeQuadrant = Math.floor(trueLongitude / 90) * 90;
        double rightAscensionQuadrant = Math.floor(rightAscension / 90) * 90;
        rightAscension = (rightAscension + longitudeQuadrant - rightAscensionQuadrant) / 15.0;

        double sineDeclination = 0.39782 * Math.sin(Math.toRadians(trueLongitude));
        double cosineDeclination = Math.cos(Math.asin(sineDeclination));
        double cosineHourAngle = (Math.cos(Math.toRadians(90.833)) - sineDeclination * Math.sin(Math.toRadians(latitude)))
                / (cosineDeclination * Math.cos(Math.toRadians(latitude)));
        // Outside minus one to one the sun stays above or below the horizon all day at this
        // latitude, so null is returned and isNightTime falls back to fixed hours.
        if (cosineHourAngle > 1 || cosineHourAngle < -1) {
            return null;
        }

        // acos gives the evening side, so sunrise uses its complement to 360 degrees. Dividing by
        // 15 converts degrees to hours.
        double hourAngle = Math.acos(cosineHourAngle);
        if (sunrise) {
            hourAngle = 360 - Math.toDegrees(hourAngle);
        } else {
            hourAngle = Math.toDegrees(hourAngle);
        }
        hourAngle /= 15.0;

        double localTime = hourAngle + rightAscension - (0.06571 * epoch) - 6.622;
        // The zone offset is taken at the current instant and added in hours, then the result is
        // wrapped into 0 to 24. For example -1.5 becomes 22.5, so the value compares directly with
        // a local clock hour.
        double universalTime = (localTime - longitudeHour + zone.getOffset(System.currentTimeMillis()) / 3_600_000.0) % 24;
        if (universalTime < 0) {
            universalTime += 24;
        }
        return universalTime;
    }

    /**
     * A null field reads as empty, and surrounding whitespace is removed.
     */
    public static String readText(EditText field) {
        return field == null ? "" : field.getText().toString().trim();
    }

    /**
     * The distance in metres between two points as computed by Location.distanceBetween. Both
     * arguments must be non-null.
     */
    public static double distanceMeters(LatLng left, LatLng right) {
        float[] result = new float[1];
        Location.distanceBetween(left.latitude, left.longitude, right.latitude, right.longitude, result);
        return result[0];
    }

    /**
     * Brings the vehicle markers in line with devices. Vehicles without a position are skipped,
     * missing markers are created, and existing ones get a new title, snippet, icon and position.
     * Markers of vehicles no longer in devices are left on the map.
     */
    public final void updateMarkers() {
        if (googleMap == null) {
            return;
        }

        for (Vehicle device : devices) {
            if (!device.hasPosition()) {
                continue;
            }

            LatLng position = new LatLng(device.latitude, device.longitude);
            // Online vehicles use a green pin and the rest an azure one, recomputed on every pass
            // so status changes show.
            BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(device.isOnline()
                    ? BitmapDescriptorFactory.HUE_GREEN
                    : BitmapDescriptorFactory.HUE_AZURE);
            Marker marker = deviceMarkers.get(device.vehicleId);
            if (marker == null) {
                // addMarker can return null, so the marker is stored, and its first timestamp
                // recorded, only when one was created.
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(device.getDisplayName())
                        .snippet(device.describe())
                        .icon(icon));
                if (marker != null) {
                    marker.setTag(device);
                    deviceMarkers.put(device.vehicleId, marker);
                    markerTimes.put(device.vehicleId, System.currentTimeMillis());
                }
            } else {
                // Moves over 2 metres are animated. Smaller ones jump at once, so GPS jitter does
                // not start an animation each cycle.
                if (distanceMeters(marker.getPosition(), position) > 2) {
                    animateMarker(device.vehicleId, marker, marker.getPosition(), position);
                } else {
                    marker.setPosition(position);
                }
                marker.setTitle(device.getDisplayName());
                marker.setSnippet(device.describe());
                marker.setIcon(icon);
                marker.setTag(device);
            }

            if (marker != null) {
                // Markers stay on the map in every module but are only visible in the live module.
                marker.setVisible("live".equals(currentModule));
            }
        }

        // The first camera move goes to the spinner selection, then to the id saved under
        // "selected_device_id", then to the first vehicle with a position. Setting
        // initialCameraSet stops later refreshes from taking the camera back.
        if (!initialCameraSet && "live".equals(currentModule)) {
            Vehicle selectedDevice = selectedDevice();
            if (selectedDevice == null) {
                int savedDeviceId = prefs.getInt("selected_device_id", -1);
                for (Vehicle device : devices) {
                    if (device.vehicleId == savedDeviceId) {
                        selectedDevice = device;
                        break;
                    }
                }
            }

            if (selectedDevice != null && selectedDevice.hasPosition()) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(selectedDevice.latitude, selectedDevice.longitude), 15f));
                initialCameraSet = true;
                return;
            }

            for (Vehicle device : devices) {
                if (device.hasPosition()) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(device.latitude, device.longitude), 15f));
                    initialCameraSet = true;
                    return;
                }
            }
        }
    }

    /**
     * The duration follows the time since this vehicle's previous update, times 1.08, clamped to
     * 700 to 4500 ms. A 3000 ms gap gives 3240 ms, 300 ms gives 700 and 10000 ms gives 4500. With
     * no earlier time the gap counts as 1000 ms, giving 1080.
     */
    private void animateMarker(int deviceId, Marker marker, LatLng previous, LatLng next) {
        long now = System.currentTimeMillis();
        Long previousTime = markerTimes.get(deviceId);
        markerTimes.put(deviceId, now);
        long interval = previousTime == null ? 1000 : now - previousTime;
        long duration = Math.max(700, Math.min(4500, Math.round(interval * 1.08f)));

        // The old animator leaves the map before it is cancelled, so any listener that cancel
        // triggers runs before the new animator is stored under the same id.
        ValueAnimator previousAnimator = markerAnimators.remove(deviceId);
        if (previousAnimator != null) {
            previousAnimator.cancel();
        }

        // A linear 0 to 1 fraction drives MarkerAnimationListener, which receives both end points
        // and the marker.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new MarkerAnimationListener(previous, next, marker));
        animator.addListener(new AnimationRemoveListener(this, deviceId));
        markerAnimators.put(deviceId, animator);
        animator.start();
    }

    /**
     * The animators are copied and the map cleared first, so the map is not being iterated while
     * cancel runs their listeners. Null entries are skipped.
     */
    public final void clearAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>(markerAnimators.values());
        markerAnimators.clear();
        for (ValueAnimator animator : animators) {
            if (animator != null) {
                animator.cancel();
            }
        }
    }

    /**
     * The error flag picks the error colour, otherwise the muted text colour. It does nothing on
     * screens without the account message view.
     */
    public final void showError(String message, boolean error) {
        if (errorView == null) {
            return;
        }

        errorView.setText(message);
        errorView.setTextColor(error ? Color.parseColor("#FF5C7A") : getColor(R.color.text_muted));
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the profile from the "user" object of the response. If it is missing the stored fields
     * stay as they are, and malformed JSON is ignored. The full name is trimmed, so a missing last
     * name leaves just the first name.
     */
    public final void parseProfile(String response) {
        try {
            JSONObject wrapper = new JSONObject(response);
            JSONObject user = wrapper.optJSONObject("user");
            if (user == null) {
                return;
            }

            String firstName = user.optString("first_name", "").trim();
            String lastName = user.optString("last_name", "").trim();
            userFullName = (firstName + " " + lastName).trim();
            userEmail = user.optString("email", "").trim();
            userFirstName = firstName;
            userLastName = lastName;
            userPhone = user.optString("phone", "").trim();
            userAddress = user.optString("address", "").trim();
            userCity = user.optString("city", "").trim();
            userProvince = user.optString("province", "").trim();
            userPostalCode = user.optString("postal_code", "").trim();
            fillProfileFields();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Fills the four summary cards and does nothing unless all four exist. A null device shows
     * dashes in the vehicle cards, while the account card is filled either way.
     */
    public final void updateVehicleCards(Vehicle device) {
        if (obdCard == null || codesCard == null || mileageCard == null || accountCard == null) {
            return;
        }

        if (device == null) {
            obdCard.setText("OBD\n-");
            codesCard.setText("Codes\n-");
            mileageCard.setText("Kilometrage\n-");
        } else {
            // Empty, null or the literal text "null" all count as no OBD report yet.
            boolean hasObd = device.lastObdAt != null && !device.lastObdAt.isEmpty() && !"null".equals(device.lastObdAt);
            obdCard.setText("OBD\n" + (hasObd ? "rapporte" : "en attente"));
            codesCard.setText(String.format(Locale.getDefault(), "Codes\n%d defaut", device.faultCount));

            // Mileage and fuel appear only when positive, so a zero reading shows "-" and omits
            // the fuel part.
            String mileage = device.mileageKm > 0
                    ? String.format(Locale.getDefault(), "%.1f km", device.mileageKm)
                    : "-";
            String fuel = device.fuelLevelL > 0
                    ? String.format(Locale.getDefault(), " / %.1f L", device.fuelLevelL)
                    : "";
            mileageCard.setText("Kilometrage\n" + mileage + fuel);
        }

        // The account card falls back from the full name to the email and then to "-".
        String account = userFullName != null && !userFullName.isEmpty() ? userFullName : userEmail;
        if (account == null || account.isEmpty()) {
            account = "-";
        }
        accountCard.setText("Compte\n" + account);
        styleStatCards();
    }

    /**
     * Writes the detail text and the cards for one vehicle, then, only in the live module with a
     * map and a position, updates the trail and optionally focuses the camera. deviceDetails must
     * already be bound, which means the main layout is shown.
     */
    public final void showVehicle(Vehicle device, boolean focusCamera) {
        String hasSignal = device.lastSignal == null || device.lastSignal.isEmpty() || "null".equals(device.lastSignal)
                ? "Aucun signal recu" : "Dernier signal : " + device.lastSignal;
        deviceDetails.setText(String.format(Locale.getDefault(), "%s\n%s\n%s\n\n%s\n%s\n%s%s%s%s\nAssurance : %s\nRevision annuelle : %s",
                device.getDisplayName(),
                device.describe(),
                hasSignal,
                "VIN : " + Vehicle.firstNonEmpty(device.vehicleVin, "Non rapporte"),
                "SIM/M2M : " + Vehicle.firstNonEmpty(device.simIccid, "Non rapporte"),
                "OBD : " + ((device.lastObdAt == null || device.lastObdAt.isEmpty() || "null".equals(device.lastObdAt))
                        ? "en attente du paquet ES20" : "rapporte " + device.lastObdAt),
                "\nCodes defaut : " + device.faultCount,
                device.mileageKm > 0 ? "\nKilometrage : " + String.format(Locale.getDefault(), "%.1f km", device.mileageKm) : "",
                device.fuelLevelL > 0 ? "\nCarburant : " + String.format(Locale.getDefault(), "%.1f L", device.fuelLevelL) : "",
                Vehicle.firstNonEmpty(device.insuranceExpiryDate, "Non reglee"),
                Vehicle.firstNonEmpty(device.annualReviewExpiryDate, "Non reglee")));

        updateVehicleCards(device);

        if (!"live".equals(currentModuleName())) {
            return;
        }

        if (googleMap != null && device.hasPosition()) {
            LatLng position = new LatLng(device.latitude, device.longitude);
            // Switching to another vehicle fetches its last 30 minutes of history, which
            // TripResponseCallback handles with the vehicle. Repeated calls for the same vehicle
            // append the current position to the existing trail instead.
            if (lastRenderedDeviceId != device.vehicleId) {
                if (!device.hasPosition()) {
                    clearRoute();
                } else {
                    lastRenderedDeviceId = device.vehicleId;
                    TimeZone zone = TimeUtil.zone;
                    Calendar calendar = Calendar.getInstance(zone);
                    // The window start is computed in TimeUtil.zone like the end from formatDate,
                    // so both bounds use the same clock.
                    calendar.add(Calendar.MINUTE, -30);
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    fmt.setTimeZone(zone);
                    String from = urlEncode(fmt.format(new Date(calendar.getTimeInMillis())));
                    String to = urlEncode(formatDate(0, "yyyy-MM-dd HH:mm:ss"));
                    String endpoint = "/api/device/history?device_id=" + device.vehicleId + "&from=" + from + "&to=" + to;
                    apiClient.getJson(endpoint, new TripResponseCallback(this, device));
                }
            } else {
                addRoutePoint(position);
                drawRoute();
            }

            // Focus zooms in one step closer than the first camera move in updateMarkers and opens
            // the marker's info window.
            if (focusCamera) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16f));
            }

            Marker marker = deviceMarkers.get(device.vehicleId);
            if (focusCamera && marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Resetting lastRenderedDeviceId makes the next showVehicle fetch history again instead of
     * extending an empty trail.
     */
    public final void clearRoute() {
        lastRenderedDeviceId = -1;
        routePoints.clear();
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
    }

    /**
     * A point under 8 metres from the last one is treated as jitter, and one over 10 km away as a
     * jump, and both are dropped. The first point is always kept.
     */
    public final void addRoutePoint(LatLng position) {
        if (!routePoints.isEmpty()) {
            LatLng last = routePoints.get(routePoints.size() - 1);
            if (distanceMeters(last, position) < 8) {
                return;
            }

            if (distanceMeters(last, position) > 10_000) {
                return;
            }
        }

        routePoints.add(position);
        // Once 500 points are stored the oldest is dropped, so a 501st point pushes out the first.
        if (routePoints.size() > 500) {
            routePoints.remove(0);
        }
    }

    /**
     * The old polyline is removed on every call, so a trail that fell under two points disappears.
     * The colour follows the theme, and z-index 4 keeps it under trip segments at 8.
     */
    public final void drawRoute() {
        if (googleMap == null) {
            return;
        }

        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        if (routePoints.size() < 2) {
            return;
        }

        routePolyline = googleMap.addPolyline(new PolylineOptions()
                .addAll(routePoints)
                .color(Color.parseColor(darkTheme ? "#18F0E7" : "#2563EB"))
                .width(dp(4))
                .geodesic(true)
                .zIndex(4f));
    }

    /**
     * Requests the position list for every device. The loading bar is shown only on request.
     */
    public final void loadPositions(boolean showLoading) {
        // The token is captured before the readiness check, so it always reflects the layout in
        // place when the call was made.
        int token = positionToken;
        if (!screenReady) {
            return;
        }

        if (showLoading) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        apiClient.getJson("/api/device/positions", new PositionsCallback(token, this));
    }

    /**
     * Rebuilds the spinner from devices and selects preferredDeviceId when present, otherwise the
     * first device. An empty list shows one placeholder label, disables the spinner and resets the
     * details, cards and trail.
     */
    public final void populateDeviceSpinner(int preferredDeviceId) {
        ArrayList<String> labels = new ArrayList<>();
        for (Vehicle device : devices) {
            labels.add(device.getDisplayName());
        }
        if (labels.isEmpty()) {
            labels.add(getString(R.string.no_device));
        }

        ArrayAdapter<String> adapter = new ThemedArrayAdapter(this, this, labels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown);
        // Raised before setAdapter and setSelection change the selection.
        populatingSpinner = true;
        deviceSpinner.setAdapter(adapter);

        if (devices.isEmpty()) {
            deviceSpinner.setEnabled(false);
            deviceDetails.setText(R.string.no_device_details);
            updateVehicleCards(null);
            clearRoute();
        } else {
            deviceSpinner.setEnabled(true);
            int selectedIndex = 0;
            for (int index = 0; index < devices.size(); index++) {
                if (devices.get(index).vehicleId == preferredDeviceId) {
                    selectedIndex = index;
                    break;
                }
            }

            selectedDeviceId = devices.get(selectedIndex).vehicleId;
            // Passing false skips the selection animation. showVehicle is called directly with no
            // camera focus so the details appear immediately.
            deviceSpinner.setSelection(selectedIndex, false);
            showVehicle(devices.get(selectedIndex), false);
        }

        // The task is posted to the spinner's queue, so it runs after the adapter and selection
        // changes above.
        deviceSpinner.post(new UiTask(this, 1));
    }

    /**
     * Maps the spinner position back into devices. With no devices the placeholder sits at
     * position 0, but the size check returns null.
     */
    public final Vehicle selectedDevice() {
        int position = deviceSpinner.getSelectedItemPosition();
        return position >= 0 && position < devices.size() ? devices.get(position) : null;
    }

    public final int selectedDeviceIdValue() {
        int position = deviceSpinner.getSelectedItemPosition();
        return position >= 0 && position < devices.size() ? devices.get(position).vehicleId : -1;
    }

    /**
     * Clears the current list and selection, then asks for trips in the chosen range. A new
     * screenToken is captured for this request, and tripToken is bumped as well.
     */
    public final void loadTrips() {
        int token = ++screenToken;
        tripToken++;
        trips.clear();
        if (tripListLayout != null) {
            tripListLayout.removeAllViews();
        }

        Vehicle device = selectedDevice();
        if (tripsView == null) {
            return;
        }
        if (device == null) {
            tripsView.setText("Aucun appareil selectionne.");
            resetTripStats();
            clearTripSelection();
            return;
        }

        tripsView.setText("Chargement des trajets...");
        resetTripStats();
        clearTripSelection();

        String start;
        String end;
        // Custom dates win, then yesterday, then a rolling range. For 7 days the range starts at
        // midnight six days ago and ends today at 23:59:59, covering seven calendar days, and 1 or
        // less gives today only.
        if (tripFromDate != null && tripToDate != null) {
            start = urlEncode(tripFromDate + " 00:00:00");
            end = urlEncode(tripToDate + " 23:59:59");
        } else if (tripRangeDays == -1) {
            start = urlEncode(formatDate(-1, "yyyy-MM-dd 00:00:00"));
            end = urlEncode(formatDate(-1, "yyyy-MM-dd 23:59:59"));
        } else {
            start = urlEncode(formatDate(tripRangeDays <= 1 ? 0 : -(tripRangeDays - 1), "yyyy-MM-dd 00:00:00"));
            end = urlEncode(formatDate(0, "yyyy-MM-dd 23:59:59"));
        }
        String endpoint = "/api/trips?action=list&device_id=" + device.vehicleId + "&from=" + start + "&to=" + end;
        // The same forwarder class serves diagnostics with a different last argument, and it
        // receives the token and the device the request was made for.
        apiClient.getJson(endpoint, new ResponseForwarder(this, token, device, 0));
    }

    /**
     * Puts dashes in every stat label, resets the empty message and clears the list and rows, then
     * restyles the labels.
     */
    public final void resetTripStats() {
        if (tripCountView != null) {
            tripCountView.setText("Trajets\n-");
        }
        if (distanceView != null) {
            distanceView.setText("Distance\n-");
        }
        if (durationView != null) {
            durationView.setText("Duree\n-");
        }
        if (averageView != null) {
            averageView.setText("Moyenne\n-");
        }
        if (tripEmptyView != null) {
            tripEmptyView.setText("Aucun trajet charge.");
        }
        if (tripListLayout != null) {
            tripListLayout.removeAllViews();
        }
        trips.clear();
        styleTripStats();
    }

    /**
     * Rebuilds the list from the response and drops the previous selection. Null entries are
     * skipped, so trips holds only real objects and row indices stay aligned with it.
     */
    public final void showTrips(JSONArray list) {
        trips.clear();
        selectedTripIndex = -1;
        if (tripListLayout != null) {
            tripListLayout.removeAllViews();
        }

        if (list == null || list.length() == 0) {
            if (tripEmptyView != null) {
                tripEmptyView.setVisibility(View.VISIBLE);
                tripEmptyView.setText("Aucun trajet trouve pour cette periode.");
            }
            return;
        }

        if (tripEmptyView != null) {
            tripEmptyView.setVisibility(View.VISIBLE);
            tripEmptyView.setText("Touchez un trajet pour afficher la route et lancer le replay.");
        }
        for (int index = 0; index < list.length(); index++) {
            JSONObject trip = list.optJSONObject(index);
            if (trip == null) {
                continue;
            }

            trips.add(trip);
            int tripCount = trips.size();
            // Each row keeps the index of its trip in trips, not its position in the response,
            // which can differ when null entries were skipped.
            int tripIndex = tripCount - 1;
            if (tripListLayout != null) {
                TextView row = new TextView(this);
                row.setTextSize(13);
                row.setLineSpacing(dp(2), 1);
                row.setPadding(dp(12), dp(10), dp(12), dp(10));

                // An unparseable start time leaves the first line of the row empty.
                Date startDate = TimeUtil.parseDate(trip.optString("start_time", ""));
                String dayLabel;
                if (startDate == null) {
                    dayLabel = "";
                } else {
                    SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault());
                    dayFormat.setTimeZone(TimeUtil.zone);
                    dayLabel = dayFormat.format(startDate);
                }

                row.setText(new StringBuilder()
                        .append(dayLabel)
                        .append("\n#").append(trip.optInt("trip_number", tripCount))
                        .append("  ").append(formatTime(trip.optString("start_time", "")))
                        .append(" - ").append(formatTime(trip.optString("end_time", "")))
                        .append("  |  ").append(trip.optInt("point_count", 0)).append(" pts")
                        .append("\n").append(formatDistance(trip.optDouble("distance", 0)))
                        .append("  |  ").append(formatDuration(trip.optInt("duration", 0)))
                        .append("  |  moy ").append(Math.round(trip.optDouble("avg_speed", 0))).append(" km/h")
                        .append("  |  max ").append(Math.round(trip.optDouble("max_speed", 0))).append(" km/h")
                        .toString());
                row.setTextColor(Color.parseColor(darkTheme ? "#B9CAE3" : "#64748B"));
                row.setBackground(rowBackground());
                row.setOnClickListener(new TripItemClickListener(this, tripIndex));

                // Width -1 and height -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the
                // list.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(8);
                tripListLayout.addView(row, params);
            }
        }
    }

    /**
     * Stops playback, forgets the replay points, hides the replay panel, removes the trip overlays
     * and returns the map to the normal styled type.
     */
    public final void clearTripSelection() {
        stopReplay();
        replayPositions.clear();
        selectedTripIndex = -1;
        setVisible(replayPanel, false);
        clearTripMapObjects();
        setSatelliteMode(false);
    }

    /**
     * Null entries are tolerated because addMarker may return null, though only non-null markers
     * are added.
     */
    public final void clearTripMapObjects() {
        for (Marker marker : tripMarkers) {
            if (marker != null) {
                marker.remove();
            }
        }
        tripMarkers.clear();

        for (Polyline polyline : tripPolylines) {
            if (polyline != null) {
                polyline.remove();
            }
        }
        tripPolylines.clear();

        if (replayMarker != null) {
            replayMarker.remove();
            replayMarker = null;
        }
    }

    /**
     * Relies on child i of the list being trip i, which showTrips guarantees by adding one row per
     * stored trip in order.
     */
    public final void highlightSelectedTrip() {
        if (tripListLayout == null) {
            return;
        }

        for (int i = 0; i < tripListLayout.getChildCount(); i++) {
            View view = tripListLayout.getChildAt(i);
            boolean selected = i == selectedTripIndex;
            view.setBackground(selected ? activeBackground() : rowBackground());
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(selected ? Color.WHITE : Color.parseColor(darkTheme ? "#B9CAE3" : "#64748B"));
            }
        }
    }

    /**
     * Loads diagnostics for the selected device. The new diagnosticsToken is captured before any
     * early return, so older responses are outdated even when nothing is requested.
     */
    public final void loadDiagnostics() {
        int token = ++diagnosticsToken;
        Vehicle device = selectedDevice();
        if (diagnosticsView == null) {
            return;
        }
        if (device == null) {
            diagnosticsView.setText("Aucun appareil selectionne.");
            return;
        }

        diagnosticsView.setText("Chargement des diagnostics...");
        // formatDate(-7) to today spans eight calendar days, from midnight seven days ago to the
        // end of today.
        String start = urlEncode(formatDate(-7, "yyyy-MM-dd 00:00:00"));
        String end = urlEncode(formatDate(0, "yyyy-MM-dd 23:59:59"));
        String endpoint = "/api/device/diagnostics?device_id=" + device.vehicleId + "&from=" + start + "&to=" + end;
        apiClient.getJson(endpoint, new ResponseForwarder(this, token, device, 1));
    }

    /**
     * Copies the stored profile into the account fields, skipping any field the user is editing.
     */
    public final void fillProfileFields() {
        setTextIfUnfocused(firstNameField, userFirstName);
        setTextIfUnfocused(lastNameField, userLastName);
        setTextIfUnfocused(emailField, userEmail);
        setTextIfUnfocused(phoneField, userPhone);
        setTextIfUnfocused(addressField, userAddress);
        setTextIfUnfocused(cityField, userCity);
        setTextIfUnfocused(provinceField, userProvince);
        setTextIfUnfocused(postalCodeField, userPostalCode);
    }

    /**
     * Shows "-" for a missing name or email, and the count reflects the devices currently loaded.
     */
    public final void refreshAccountInfo() {
        if (accountInfoView == null) {
            return;
        }

        String fullName = userFullName != null && !userFullName.isEmpty() ? userFullName : "-";
        String email = userEmail != null && !userEmail.isEmpty() ? userEmail : "-";
        accountInfoView.setText(String.format(Locale.getDefault(), "Nom : %s\nCourriel : %s\nAppareils visibles : %d\nSession : connectee",
                fullName, email, devices.size()));
        fillProfileFields();
    }

    /**
     * Makes module current and updates panels, markers, replay state, loaders and, on tablets, the
     * shell and the web panel. All three request tokens are bumped first, so requests from the
     * previous module hold old values.
     */
    public final void switchModule(String module) {
        currentModule = module;
        screenToken++;
        tripToken++;
        diagnosticsToken++;

        boolean showLive = "live".equals(module);
        boolean showDiagnostics = "diagnostics".equals(module);
        boolean showTrips = "trips".equals(module);
        boolean showAccount = "account".equals(module);

        // Leaving live hides the markers and closes any open info window, so none stays open over
        // the trips map.
        for (Marker marker : deviceMarkers.values()) {
            if (!showLive) {
                marker.hideInfoWindow();
            }
            marker.setVisible(showLive);
        }

        setVisible(livePanel, showLive);
        // The map panel is shared by live and trips, so both modules keep the same map and its
        // markers.
        setVisible(mapPanel, showLive || showTrips);
        setVisible(legacyPanel, false);
        setVisible(diagnosticsPanel, showDiagnostics);
        setVisible(tripsPanel, showTrips);
        setVisible(accountPanel, showAccount);

        updateNavButtons(module);

        // Leaving trips stops and rewinds the replay and clears trip overlays, while entering
        // trips clears the live trail so it does not mix with trip routes.
        if (!showTrips) {
            stopReplay();
            replayIndex = 0;
            updateReplay();
            clearTripSelection();
        } else {
            clearRoute();
        }

        if (showDiagnostics) {
            loadDiagnostics();
        }

        if (showTrips) {
            loadTrips();
        }

        if (showAccount) {
            refreshAccountInfo();
            accountPanel.requestFocus();
            // The focus request and the posted task come after the account panel is made visible.
            accountPanel.post(new UiTask(this, 0));
        }

        // On tablets the shell columns follow the module: any of the four native modules shows the
        // left column and hides the web overlay, while the other modules do the reverse.
        if (tabletLayout != null) {
            tabletLayout.selectedTab = module;
            boolean shell = showLive || showTrips || showDiagnostics || showAccount;
            tabletLayout.leftColumn.setVisibility(shell ? View.VISIBLE : View.GONE);
            tabletLayout.overlay.setVisibility(shell ? View.GONE : View.VISIBLE);
            tabletLayout.vehicleHeader.setVisibility(shell && !module.equals("account") ? View.VISIBLE : View.GONE);
            tabletLayout.rightColumn.setVisibility(module.equals("live") || module.equals("trips") ? View.VISIBLE : View.GONE);
            tabletLayout.listColumn.setVisibility(module.equals("live") ? View.VISIBLE : View.GONE);
            tabletLayout.updateTabStyles();

            String title;
            switch (module) {
                case "diagnostics":
                    title = "Diagnostics du véhicule";
                    break;
                case "trips":
                    title = "Trajets et historique";
                    break;
                case "account":
                    title = "Mon compte";
                    break;
                case "overview":
                    title = "Vue d’ensemble";
                    break;
                case "devices":
                    title = "Mes véhicules";
                    break;
                case "alerts":
                    title = "Centre d’alertes";
                    break;
                case "geofences":
                    title = "Zones géographiques";
                    break;
                case "orders":
                    title = "Mes commandes";
                    break;
                case "subscriptions":
                    title = "Abonnements";
                    break;
                case "activate":
                    title = "Activer un GPS";
                    break;
                default:
                    title = "Suivi en direct";
                    break;
            }
            ((TextView) findViewById(R.id.tablet_title)).setText(title);
            // Any module name outside the four native ones is a web module. The panel is built
            // once into the tablet overlay and reused on later switches.
            if (isWebModule(module)) {
                if (webPanel == null) {
                    ViewGroup overlay = tabletLayout.overlay;
                    ApiClient client = apiClient;
                    ActivityHolder holder = new ActivityHolder(this);
                    WebViewController controller = new WebViewController();
                    ArrayList<Button> controls = new ArrayList<>();
                    controller.buttons = controls;
                    controller.context = this;
                    controller.cookieStore = client;
                    controller.activityHolder = holder;

                    LinearLayout root = new LinearLayout(this);
                    controller.container = root;
                    root.setOrientation(LinearLayout.VERTICAL);
                    // The toolbar, thin progress bar, error text, retry button and WebView are
                    // stacked vertically in this root. The WebView takes the remaining height
                    // through weight 1 with zero height.
                    overlay.addView(root, new FrameLayout.LayoutParams(-1, -1));

                    LinearLayout toolbar = new LinearLayout(this);
                    // Each button is wired to a ClickDispatcher with its own index and added to
                    // controls.
                    Button backButton = controller.createButton("Retour", new ClickDispatcher(controller, 0));
                    Button reloadButton = controller.createButton("Actualiser", new ClickDispatcher(controller, 1));
                    controls.add(backButton);
                    controls.add(reloadButton);
                    int backHeight = controller.toPixels(48);
                    toolbar.addView(backButton, new LinearLayout.LayoutParams(0, backHeight, 1.0F));
                    int reloadHeight = controller.toPixels(48);
                    toolbar.addView(reloadButton, new LinearLayout.LayoutParams(0, reloadHeight, 1.0F));
                    root.addView(toolbar);

                    ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                    controller.progressBar = progress;
                    int progressHeight = controller.toPixels(3);
                    root.addView(progress, new LinearLayout.LayoutParams(-1, progressHeight));

                    TextView message = new TextView(this);
                    controller.errorText = message;
                    message.setTextSize(14.0F);
                    message.setPadding(controller.toPixels(12), controller.toPixels(12), controller.toPixels(12), controller.toPixels(12));
                    message.setVisibility(View.GONE);
                    root.addView(message);

                    Button retryButton = controller.createButton("Réessayer", new ClickDispatcher(controller, 2));
                    controller.retryButton = retryButton;
                    retryButton.setVisibility(View.GONE);
                    root.addView(retryButton);
                    controls.add(retryButton);

                    WebView webView = new WebView(this);
                    controller.webView = webView;
                    root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
                    WebSettings settings = webView.getSettings();
                    // JavaScript and DOM storage are enabled, while file and content access, mixed
                    // content and automatic popup windows are disabled. Multiple windows stay
                    // enabled so window requests can reach ChromeClient.
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setAllowFileAccess(false);
                    settings.setAllowContentAccess(false);
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    settings.setJavaScriptCanOpenWindowsAutomatically(false);
                    settings.setSupportMultipleWindows(true);
                    settings.setMediaPlaybackRequiresUserGesture(true);
                    // The user agent keeps the platform string and appends a suffix that the
                    // server can see.
                    settings.setUserAgentString(settings.getUserAgentString() + " TrackerTablet/3.0");
                    // Third-party cookies are refused for this WebView only.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
                    webView.setWebViewClient(new PageClient(controller, client, holder));
                    webView.setWebChromeClient(new ChromeClient(controller, holder, this));
                    webView.setDownloadListener(new DownloadHandler(controller, client, holder));

                    webPanel = controller;
                    // The new panel takes the current theme right away. Later theme changes reach
                    // it through applyThemeToViews.
                    controller.applyTheme(darkTheme);
                }

                WebViewController panel = webPanel;
                WebView panelView = panel.webView;
                // Any page still loading for the previous module is stopped before the new path is
                // chosen.
                panelView.stopLoading();
                String path;
                switch (module) {
                    case "activate":
                        path = "/fr/dashboard/activate";
                        break;
                    case "alerts":
                        path = "/fr/dashboard/alerts";
                        break;
                    case "orders":
                        path = "/fr/dashboard/orders";
                        break;
                    case "overview":
                        path = "/fr/dashboard";
                        break;
                    case "geofences":
                        path = "/fr/dashboard/geofences";
                        break;
                    case "devices":
                        path = "/fr/dashboard/devices";
                        break;
                    case "subscriptions":
                        path = "/fr/dashboard/subscriptions";
                        break;
                    default:
                        // Reached only for web modules without a path. isWebModule lets any unknown
                        // name through, so this throw is what rejects it.
                        throw new IllegalArgumentException("Unknown tablet module");
                }
                // The target URL is stored on the panel and the back list of the previous module
                // is cleared before restoreSession is called.
                panel.pendingUrl = ApiClient.baseUrl.concat(path);
                panelView.clearHistory();
                panel.restoreSession();
            }
        }
    }

    /**
     * Marks the replay as paused and resets the play button to ">". Removing the posted ticker
     * stops further steps.
     */
    public final void stopReplay() {
        replayPlaying = false;
        if (replayPlayButton != null) {
            replayPlayButton.setText(">");
        }
        if (replayTask != null) {
            uiHandler.removeCallbacks(replayTask);
        }
        replayTask = null;
    }

    /**
     * Moves the seek bar, replay marker and status text to replayIndex. With no points only the
     * ready message is shown.
     */
    public final void updateReplay() {
        if (replaySeekBar != null) {
            // The seek bar runs from 0 to 1000, so index 5 of 11 points gives 5/10 of 1000, which
            // is 500. One point or none gives 0.
            int seekProgress = replayPositions.size() <= 1
                    ? 0
                    : Math.round((replayIndex / (float) (replayPositions.size() - 1)) * 1000);
            replaySeekBar.setProgress(seekProgress);
        }

        if (replayPositions.isEmpty()) {
            if (replayStatusView != null) {
                replayStatusView.setText("Replay pret.");
            }
            return;
        }

        // replayIndex is clamped into the list, so an out-of-range index shows the first or last
        // point.
        JSONObject point = replayPositions.get(Math.max(0, Math.min(replayIndex, replayPositions.size() - 1)));
        LatLng position = parseLatLng(point);
        if (position != null && replayMarker != null) {
            replayMarker.setPosition(position);
            replayMarker.setRotation((float) point.optDouble("heading", 0));
            // The camera pans only when the point leaves the visible region, so the user's zoom is
            // kept during playback.
            if (googleMap != null && googleMap.getProjection() != null
                    && !googleMap.getProjection().getVisibleRegion().latLngBounds.contains(position)) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
            }
        }

        if (replayStatusView != null) {
            // Distance so far is summed from the start up to the current index, skipping pairs
            // where either point has no fix. The cost grows with the index on every update.
            double sumDistance = 0;
            for (int i = 1; i <= Math.min(replayIndex, replayPositions.size() - 1); i++) {
                LatLng prev = parseLatLng(replayPositions.get(i - 1));
                LatLng curr = parseLatLng(replayPositions.get(i));
                if (prev != null && curr != null) {
                    sumDistance += distanceMeters(prev, curr) / 1000.0;
                }
            }
            replayStatusView.setText(String.format(Locale.getDefault(), "%s  |  %.0f km/h  |  %.2f km parcourus",
                    formatTime(point.optString("time", "")), point.optDouble("speed", 0), sumDistance));
        }
    }

    /**
     * Uses the device's 12 or 24 hour setting and TimeUtil.zone, and returns "--:--" for
     * unparseable input.
     */
    public final String formatTime(String dateTime) {
        Locale locale = Locale.getDefault();
        boolean is24Hour = DateFormat.is24HourFormat(this);
        Date parsed = TimeUtil.parseDate(dateTime);
        if (parsed == null) {
            return "--:--";
        }

        SimpleDateFormat format = new SimpleDateFormat(is24Hour ? "HH:mm" : "h:mm a", locale);
        format.setTimeZone(TimeUtil.zone);
        return format.format(parsed);
    }

    /**
     * Only acts in auto mode. If neither location permission is granted it requests both with code
     * 42, and onRequestPermissionsResult finishes the work.
     */
    public final void applyAutoTheme() {
        if (!"auto".equals(themeMode)) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 42);
            return;
        }

        // Views and the map are restyled only when the computed palette actually changed.
        boolean themeShouldBeDark = isNightTime();
        if (themeShouldBeDark != darkTheme) {
            darkTheme = themeShouldBeDark;
            applyThemeToViews();
            applyMapStyle();
        }
    }

    /**
     * Light and dark modes are fixed. Auto mode compares the current local hour with sunrise and
     * sunset at the newest last-known location, and without a location night is before 7 or from
     * 19 o'clock.
     */
    public final boolean isNightTime() {
        if ("light".equals(themeMode)) {
            return false;
        }
        if ("dark".equals(themeMode)) {
            return true;
        }

        Location best = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                // Among enabled providers the most recent fix wins. A SecurityException from one
                // provider is ignored so the others are still tried.
                for (String provider : manager.getProviders(true)) {
                    try {
                        Location candidate = manager.getLastKnownLocation(provider);
                        if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
                            best = candidate;
                        }
                    } catch (SecurityException ignored) {
                    }
                }
            }
        }

        if (best != null) {
            double latitude = best.getLatitude();
            double longitude = best.getLongitude();
            Calendar calendar = Calendar.getInstance();
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            TimeZone zone = calendar.getTimeZone();
            // Longitude in hours, 15 degrees per hour, so -75 degrees gives -5.
            double longitudeHour = longitude / 15.0;
            Double sunrise = computeSunTime(latitude, longitudeHour, dayOfYear, true, zone);
            Double sunset = computeSunTime(latitude, longitudeHour, dayOfYear, false, calendar.getTimeZone());
            // The current time as a fractional hour, for example 21:15:00 gives 21.25. With
            // sunrise at 6.5 and sunset at 20.25 that counts as night.
            double now = calendar.get(Calendar.HOUR_OF_DAY)
                    + calendar.get(Calendar.MINUTE) / 60.0
                    + calendar.get(Calendar.SECOND) / 3600.0;
            if (sunrise != null && sunset != null) {
                return now < sunrise || now >= sunset;
            }
            // When either sun time is null, that is a polar day or night, the fixed 7 to 19 window
            // is used.
            return now < 7 || now >= 19;
        }

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour < 7 || hour >= 19;
    }

    /**
     * Switching to satellite leaves the style alone, while switching back reapplies the theme
     * style to the normal map.
     */
    public final void setSatelliteMode(boolean enabled) {
        if (googleMap == null) {
            return;
        }
        googleMap.setMapType(enabled ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        if (!enabled) {
            applyMapStyle();
        }
    }

    /**
     * The dark theme loads the raw dark style, and the light theme passes null, which restores the
     * default map style.
     */
    public final void applyMapStyle() {
        if (googleMap == null) {
            return;
        }
        if (darkTheme) {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));
        } else {
            googleMap.setMapStyle(null);
        }
    }

    /**
     * Bars take the page colour, and light-appearance flags are set in the light theme so the bar
     * icons turn dark and stay readable.
     */
    public final void updateSystemBars() {
        Window window = getWindow();
        int bar = Color.parseColor(darkTheme ? "#020817" : "#F5F7FB");
        window.setStatusBarColor(bar);
        window.setNavigationBarColor(bar);
        View decor = window.getDecorView();
        WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(window, decor);
        insets.setAppearanceLightStatusBars(!darkTheme);
        insets.setAppearanceLightNavigationBars(!darkTheme);
    }

    /**
     * Tears down session and map state and shows the login layout. googleMap is dropped because
     * the layout swap discards the fragment that owned it, and the markers and animators belong to
     * that map.
     */
    public final void showLogin() {
        currentModule = "live";
        cancelRefresh();
        awaitingAuth = false;
        needsReauth = false;
        screenReady = false;

        clearRoute();
        googleMap = null;
        clearAnimators();
        deviceMarkers.clear();
        markerTimes.clear();

        setLayoutRes(R.layout.activity_login);

        // The two-factor views are nulled so applyThemeToViews does not style views from the
        // previous layout.
        codeInput = null;
        verifyButton = null;
        cancelButton = null;

        emailInput = findViewById(R.id.login_email);
        passwordInput = findViewById(R.id.login_password);
        loginErrorView = findViewById(R.id.login_error);
        loginProgress = findViewById(R.id.login_progress);
        loginButton = findViewById(R.id.login_button);
        themeButton = findViewById(R.id.theme_button);

        loginButton.setOnClickListener(new MainActionListener(this, 13));
        if (themeButton != null) {
            themeButton.setOnClickListener(new MainActionListener(this, 22));
        }

        applyThemeToViews();
    }

    /**
     * Disables input while a login request runs. Starting one hides the old error, and ending one
     * leaves any new error visible.
     */
    public final void setLoginBusy(boolean busy) {
        loginButton.setEnabled(!busy);
        emailInput.setEnabled(!busy);
        passwordInput.setEnabled(!busy);
        loginProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy) {
            loginErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the code entry screen. Its layout reuses the login ids for the error, progress and
     * main button, which are rebound here, and the email and password fields are nulled because
     * this layout lacks them.
     */
    public final void showTwoFactor(String email) {
        cancelRefresh();
        screenReady = false;

        setLayoutRes(R.layout.activity_two_factor);

        emailInput = null;
        passwordInput = null;
        codeInput = findViewById(R.id.two_factor_code);
        verifyButton = findViewById(R.id.two_factor_resend);
        cancelButton = findViewById(R.id.two_factor_cancel);
        loginErrorView = findViewById(R.id.login_error);
        loginProgress = findViewById(R.id.login_progress);
        loginButton = findViewById(R.id.login_button);
        themeButton = findViewById(R.id.theme_button);

        TextView messageView = findViewById(R.id.two_factor_message);
        // An empty address falls back to a phone-based message.
        String address = email.isEmpty() ? getString(R.string.two_factor_phone_fallback) : email;
        messageView.setText(getString(R.string.two_factor_prompt, address));

        loginButton.setOnClickListener(new MainActionListener(this, 0));
        verifyButton.setOnClickListener(new MainActionListener(this, 1));
        cancelButton.setOnClickListener(new MainActionListener(this, 2));
        if (themeButton != null) {
            themeButton.setOnClickListener(new MainActionListener(this, 3));
        }
        // The editor action listener lets the keyboard's action key act on the code as well.
        codeInput.setOnEditorActionListener(new EditorActionListener(this));
        codeInput.requestFocus();

        applyThemeToViews();
    }

    /**
     * The two-factor version of setLoginBusy, also locking the code field and both secondary
     * buttons.
     */
    public final void setTwoFactorBusy(boolean busy) {
        loginButton.setEnabled(!busy);
        codeInput.setEnabled(!busy);
        verifyButton.setEnabled(!busy);
        cancelButton.setEnabled(!busy);
        loginProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (busy) {
            loginErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Non-digits are stripped before the length check, so "123 456" becomes a valid six-digit
     * code, while five or seven digits show the invalid-code message without a request.
     */
    public final void submitTwoFactorCode() {
        String code = codeInput.getText().toString().replaceAll("\\D", "");
        if (code.length() != 6) {
            loginErrorView.setText(R.string.two_factor_code_invalid);
            loginErrorView.setVisibility(View.VISIBLE);
            return;
        }

        setTwoFactorBusy(true);
        JSONObject payload = new JSONObject();
        // put with a non-null key and a string value does not throw, so the empty catch is never
        // reached.
        try {
            payload.put("code", code);
        } catch (JSONException ignored) {
        }

        apiClient.postJson("/api/mobile/2fa", payload, new ResultHandler(this, 6));
    }

    /**
     * Builds the main screen. Old trip, route and marker state is cleared first because the map
     * they belong to is replaced; the layout is then inflated, views are bound and wired, the
     * module is shown, the map is requested and polling starts.
     */
    public final void showMainScreen() {
        clearTripSelection();
        clearRoute();
        clearAnimators();
        deviceMarkers.clear();
        markerTimes.clear();
        googleMap = null;
        // screenReady is set before loadPositions, which returns without it, and initialCameraSet
        // is cleared so the new map gets one initial camera move.
        screenReady = true;
        initialCameraSet = false;

        setLayoutRes(R.layout.activity_main);
        // setLayoutRes cleared tabletLayout, so the tablet panel is created again here only for
        // smallest widths of 600 dp or more.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            tabletLayout = new VehiclePanel(this, new ActivityHolder(this));
        }

        deviceSpinner = findViewById(R.id.device_spinner);
        headerTitle = findViewById(R.id.header_title);
        deviceDetails = findViewById(R.id.device_details);
        obdCard = findViewById(R.id.card_obd);
        codesCard = findViewById(R.id.card_codes);
        mileageCard = findViewById(R.id.card_mileage);
        accountCard = findViewById(R.id.account_overview);
        diagnosticsView = findViewById(R.id.diagnostics_text);
        tripsView = findViewById(R.id.trips_title);
        tripCountView = findViewById(R.id.trips_count);
        distanceView = findViewById(R.id.trips_distance);
        durationView = findViewById(R.id.trips_duration);
        averageView = findViewById(R.id.trips_average);
        tripEmptyView = findViewById(R.id.trips_empty);
        tripListLayout = findViewById(R.id.trips_list);
        replayPanel = findViewById(R.id.replay_panel);
        replayPlayButton = findViewById(R.id.replay_play);
        replayStopButton = findViewById(R.id.replay_restart);
        replaySeekBar = findViewById(R.id.replay_seek);
        replayStatusView = findViewById(R.id.replay_status);
        satelliteSwitch = findViewById(R.id.satellite_switch);
        accountInfoView = findViewById(R.id.account_summary);
        errorView = findViewById(R.id.account_message);

        firstNameField = findViewById(R.id.account_first_name);
        lastNameField = findViewById(R.id.account_last_name);
        emailField = findViewById(R.id.account_email);
        phoneField = findViewById(R.id.account_phone);
        addressField = findViewById(R.id.account_address);
        cityField = findViewById(R.id.account_city);
        provinceField = findViewById(R.id.account_province);
        postalCodeField = findViewById(R.id.account_postal_code);
        notesField = findViewById(R.id.account_current_password);

        currentPasswordField = findViewById(R.id.password_current);
        newPasswordField = findViewById(R.id.password_new);
        confirmPasswordField = findViewById(R.id.password_confirm);

        livePanel = findViewById(R.id.live_panel);
        mapPanel = findViewById(R.id.map_container);
        legacyPanel = findViewById(R.id.legacy_panel);
        diagnosticsPanel = findViewById(R.id.diagnostics_panel);
        tripsPanel = findViewById(R.id.trips_panel);
        accountPanel = findViewById(R.id.account_panel);

        liveButton = findViewById(R.id.nav_live);
        diagnosticsButton = findViewById(R.id.nav_diagnostics);
        tripsButton = findViewById(R.id.nav_trips);
        accountButton = findViewById(R.id.nav_account);
        loadingBar = findViewById(R.id.loading_bar);
        themeButton = findViewById(R.id.theme_button);
        logoView = findViewById(R.id.header_logo);

        findViewById(R.id.refresh_button).setOnClickListener(new MainActionListener(this, 4));
        findViewById(R.id.logout_button).setOnClickListener(new MainActionListener(this, 12));
        findViewById(R.id.diagnostics_refresh).setOnClickListener(new MainActionListener(this, 14));
        findViewById(R.id.trips_refresh).setOnClickListener(new MainActionListener(this, 15));
        findViewById(R.id.trips_today).setOnClickListener(new MainActionListener(this, 16));
        findViewById(R.id.trips_yesterday).setOnClickListener(new MainActionListener(this, 17));
        findViewById(R.id.trips_7_days).setOnClickListener(new MainActionListener(this, 18));
        findViewById(R.id.trips_30_days).setOnClickListener(new MainActionListener(this, 19));
        findViewById(R.id.trips_custom).setOnClickListener(new MainActionListener(this, 25));
        findViewById(R.id.trips_export).setOnClickListener(new MainActionListener(this, 26));
        replayPlayButton.setOnClickListener(new MainActionListener(this, 20));
        replayStopButton.setOnClickListener(new MainActionListener(this, 21));

        // Satellite view for trip routes defaults to on when no preference is stored.
        satelliteSwitch.setChecked(prefs.getBoolean("trip_map_satellite", true));
        satelliteSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
        replaySeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        findViewById(R.id.account_save).setOnClickListener(new MainActionListener(this, 5));
        findViewById(R.id.password_save).setOnClickListener(new MainActionListener(this, 6));
        liveButton.setOnClickListener(new MainActionListener(this, 7));
        diagnosticsButton.setOnClickListener(new MainActionListener(this, 8));
        tripsButton.setOnClickListener(new MainActionListener(this, 9));
        accountButton.setOnClickListener(new MainActionListener(this, 10));
        if (themeButton != null) {
            themeButton.setOnClickListener(new MainActionListener(this, 11));
        }

        // Theme and account info are applied before switchModule so the first visible panel is
        // already styled. googleMap is still null at this point, so the marker loops in
        // switchModule find nothing.
        applyThemeToViews();
        refreshAccountInfo();
        switchModule(currentModule);

        // The selection listener is attached after switchModule, so the module switch above does
        // not pass through it.
        deviceSpinner.setOnItemSelectedListener(new DeviceSelectionListener(new ResultHandler(this, 5)));

        // The map fragment goes into the map container, the same view as mapPanel.
        // getMapAsync delivers the map to onMapReady.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.map_container, mapFragment, null);
        transaction.commit();
        // The map arrives later in onMapReady, and updateMarkers there draws whatever positions
        // have loaded by then.
        mapFragment.getMapAsync(this);

        // One load runs now with the loading bar shown. Any earlier ticker is removed before the
        // new one is posted one second later.
        loadPositions(true);
        cancelRefresh();
        refreshTask = new PlaybackTicker(this, 0);
        uiHandler.postDelayed(refreshTask, 1000);
    }

    /**
     * Picks the same range as loadTrips: custom dates first, then yesterday, then today, then the
     * rolling range, so 30 gives the thirty-day title.
     */
    public final String reportTitle() {
        if (tripFromDate != null && tripToDate != null) {
            return tripFromDate + " \u2192 " + tripToDate;
        }
        if (tripRangeDays == -1) {
            return "Rapport d'hier";
        }
        if (tripRangeDays == 1) {
            return "Rapport d'aujourd'hui";
        }
        return "Rapport des " + tripRangeDays + " derniers jours";
    }

    /**
     * Shows every loaded trip's start and end on the normal map and fits the camera to them.
     * Satellite mode is turned off even when there are no trips.
     */
    public final void fitTripBounds() {
        if (googleMap == null) {
            return;
        }
        setSatelliteMode(false);
        if (trips.isEmpty()) {
            return;
        }
        clearTripMapObjects();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        boolean hasMarker = false;
        // Start pins cycle through five hues by trip index, so the sixth trip reuses the first
        // hue. End pins are always red.
        float[] hues = {BitmapDescriptorFactory.HUE_AZURE, BitmapDescriptorFactory.HUE_GREEN,
                BitmapDescriptorFactory.HUE_ORANGE, BitmapDescriptorFactory.HUE_ROSE,
                BitmapDescriptorFactory.HUE_VIOLET};

        for (int index = 0; index < trips.size(); index++) {
            JSONObject trip = trips.get(index);
            JSONObject start = trip.optJSONObject("start_point");
            JSONObject end = trip.optJSONObject("end_point");
            float hue = hues[index % hues.length];

            if (start != null) {
                LatLng position = parseLatLng(start);
                if (position != null) {
                    Marker startMarker = googleMap.addMarker(new MarkerOptions()
                            .position(position)
                            .title("Trajet #" + trip.optInt("trip_number", index + 1))
                            .snippet(formatDistance(trip.optDouble("distance", 0)) + " | "
                                    + formatDuration(trip.optInt("duration", 0)))
                            .icon(BitmapDescriptorFactory.defaultMarker(hue)));
                    if (startMarker != null) {
                        tripMarkers.add(startMarker);
                    }
                    bounds.include(position);
                    hasMarker = true;
                }
            }

            if (end != null) {
                LatLng position = parseLatLng(end);
                if (position != null) {
                    Marker endMarker = googleMap.addMarker(new MarkerOptions()
                            .position(position)
                            .title("Arrivee #" + trip.optInt("trip_number", index + 1))
                            .snippet("Max " + Math.round(trip.optDouble("max_speed", 0)) + " km/h")
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                    if (endMarker != null) {
                        tripMarkers.add(endMarker);
                    }
                    bounds.include(position);
                    hasMarker = true;
                }
            }
        }

        // LatLngBounds.Builder.build throws when nothing was included, so the camera moves only if
        // at least one point had a fix.
        if (hasMarker) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(48)));
        }
    }

    /**
     * Draws the selected trip as speed-coloured segments with start, end and replay markers, then
     * fits the camera. Points without a fix are skipped, so the drawn points can be fewer than
     * replayPositions.
     */
    public final void drawTripRoute() {
        if (googleMap == null || replayPositions.isEmpty()) {
            return;
        }

        clearTripMapObjects();
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        ArrayList<LatLng> points = new ArrayList<>();
        ArrayList<Double> speeds = new ArrayList<>();
        for (JSONObject point : replayPositions) {
            LatLng position = parseLatLng(point);
            if (position == null) {
                continue;
            }
            points.add(position);
            speeds.add(point.optDouble("speed", 0));
            bounds.include(position);
        }

        if (points.isEmpty()) {
            return;
        }

        // The satellite switch decides the map type. If it is missing, satellite is used.
        setSatelliteMode(satelliteSwitch == null || satelliteSwitch.isChecked());

        // Each segment takes the colour of the speed at its first point, using bands below 20, 50,
        // 80 and 110 km/h and a last band above. A reading of 65 falls in the third band. n points
        // give n - 1 polylines.
        for (int i = 0; i < points.size() - 1; i++) {
            double speed = speeds.get(i);
            Polyline segment = googleMap.addPolyline(new PolylineOptions()
                    .add(points.get(i), points.get(i + 1))
                    .color(speed < 20 ? Color.parseColor("#059669")
                            : speed < 50 ? Color.parseColor("#2563EB")
                            : speed < 80 ? Color.parseColor("#D97706")
                            : speed < 110 ? Color.parseColor("#EA580C")
                            : Color.parseColor("#DC2626"))
                    .width(dp(5))
                    .geodesic(true)
                    .zIndex(8f));
            tripPolylines.add(segment);
        }

        Marker start = googleMap.addMarker(new MarkerOptions()
                .position(points.get(0))
                .title("Depart")
                .snippet(formatTime(replayPositions.get(0).optString("time", "")))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        if (start != null) {
            tripMarkers.add(start);
        }

        Marker end = googleMap.addMarker(new MarkerOptions()
                .position(points.get(points.size() - 1))
                .title("Arrivee")
                .snippet(formatTime(replayPositions.get(replayPositions.size() - 1).optString("time", "")))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        if (end != null) {
            tripMarkers.add(end);
        }

        // The replay marker starts at the first drawn point, lies flat, follows the heading and
        // sits above everything else at z-index 20.
        replayMarker = googleMap.addMarker(new MarkerOptions()
                .position(points.get(0))
                .title("Replay")
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                .flat(true)
                .rotation((float) replayPositions.get(0).optDouble("heading", 0))
                .zIndex(20f));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), dp(48)));
    }

    /**
     * Every layout swap goes through here. It bumps all request tokens, destroys the web panel and
     * drops the tablet panel, because their views belong to the layout being replaced.
     */
    public final void setLayoutRes(int layoutRes) {
        positionToken++;
        if (webPanel != null) {
            webPanel.destroyWebView();
            webPanel = null;
        }
        tabletLayout = null;
        screenToken++;
        tripToken++;
        diagnosticsToken++;

        setContentView(layoutRes);
        View navigationDrawer = findViewById(R.id.main_drawer);
        // On screens of 600 dp or more the drawer, when present, is widened to 440 dp.
        if (navigationDrawer != null && getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            ViewGroup.LayoutParams drawerParams = navigationDrawer.getLayoutParams();
            drawerParams.width = dp(440);
            navigationDrawer.setLayoutParams(drawerParams);
        }
        View content = findViewById(android.R.id.content);
        // The decor was set not to fit system windows in onCreate, so each new content view gets
        // the insets listener and requests insets again.
        ViewCompat.setOnApplyWindowInsetsListener(content, new SystemBarInsetsListener());
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Converts dp to pixels with rounding, for example 4 at a density of 2.75 gives 11.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Walks the view tree, styling inputs and plain text. The login error keeps its error colour,
     * and the header title and device details are skipped because they are styled elsewhere.
     */
    public final void styleInputs(View view) {
        // EditText extends TextView, so it has to be tested first or inputs would be styled as
        // plain text.
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setBackground(inputBackground());
            input.setTextColor(darkTheme ? Color.parseColor("#F6FBFF") : Color.parseColor("#1E293B"));
            input.setHintTextColor(Color.parseColor(darkTheme ? "#7F95B7" : "#94A3B8"));
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text == loginErrorView) {
                text.setTextColor(Color.parseColor("#FF5C7A"));
            } else if (text != headerTitle && text != deviceDetails) {
                text.setTextColor(darkTheme ? Color.parseColor("#F6FBFF") : Color.parseColor("#1E293B"));
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleInputs(group.getChildAt(i));
            }
        }
    }

    /**
     * Restyles whatever layout is current. Every lookup is null-checked because the lock, check,
     * login, two-factor and main layouts contain different views.
     */
    public final void applyThemeToViews() {
        updateSystemBars();
        // Before setContentView there is no content view, so only the system bars are updated.
        View content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        content.setBackground(pageBackground());

        View mobileContent = findViewById(R.id.mobile_content);
        if (mobileContent != null) {
            mobileContent.setBackground(pageBackground());
        }
        View mainBackground = findViewById(R.id.main_background);
        if (mainBackground != null) {
            mainBackground.setBackground(pageBackground());
        }
        View headerPanel = findViewById(R.id.main_drawer);
        if (headerPanel != null) headerPanel.setBackground(cardBackground());
        View liveCard = findViewById(R.id.live_panel);
        if (liveCard != null) liveCard.setBackground(cardBackground());
        View navPanel = findViewById(R.id.nav_panel);
        if (navPanel != null) navPanel.setBackground(cardBackground());
        View legacyCard = findViewById(R.id.legacy_panel);
        if (legacyCard != null) legacyCard.setBackground(cardBackground());
        View diagnosticsCard = findViewById(R.id.diagnostics_card);
        if (diagnosticsCard != null) diagnosticsCard.setBackground(cardBackground());
        View tripsCard = findViewById(R.id.trips_card);
        if (tripsCard != null) tripsCard.setBackground(cardBackground());
        View accountCardView = findViewById(R.id.account_card);
        if (accountCardView != null) accountCardView.setBackground(cardBackground());
        View mapContainer = findViewById(R.id.map_container);
        if (mapContainer != null) {
            android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
            background.setColor(darkTheme ? Color.parseColor("#020817") : Color.WHITE);
            background.setCornerRadius(dp(20));
            background.setStroke(dp(1), Color.parseColor(darkTheme ? "#335F93" : "#CBD5E1"));
            mapContainer.setBackground(background);
        }

        styleInputs(content);

        if (themeButton != null) {
            themeButton.setText("light".equals(themeMode) ? "Jour" : "dark".equals(themeMode) ? "Nuit" : "Auto");
            themeButton.setBackground(buttonBackground());
            themeButton.setTextColor(darkTheme ? Color.parseColor("#F6FBFF") : Color.parseColor("#1E293B"));
        }
        if (loginButton != null) {
            loginButton.setBackground(activeBackground());
            loginButton.setTextColor(Color.WHITE);
        }
        if (verifyButton != null) {
            verifyButton.setBackground(buttonBackground());
            verifyButton.setTextColor(darkTheme ? Color.parseColor("#F6FBFF") : Color.parseColor("#1E293B"));
        }
        if (cancelButton != null) {
            cancelButton.setBackground(buttonBackground());
            cancelButton.setTextColor(darkTheme ? Color.parseColor("#F6FBFF") : Color.parseColor("#1E293B"));
        }

        View refreshView = findViewById(R.id.refresh_button);
        if (refreshView != null) {
            refreshView.setBackground(activeBackground());
            if (refreshView instanceof ImageButton) {
                ((ImageButton) refreshView).setColorFilter(Color.WHITE);
            } else if (refreshView instanceof Button) {
                ((Button) refreshView).setTextColor(Color.WHITE);
            }
        }
        View saveAccountView = findViewById(R.id.account_save);
        if (saveAccountView instanceof Button) {
            saveAccountView.setBackground(activeBackground());
            ((Button) saveAccountView).setTextColor(Color.WHITE);
        }
        View savePasswordView = findViewById(R.id.password_save);
        if (savePasswordView instanceof Button) {
            savePasswordView.setBackground(activeBackground());
            ((Button) savePasswordView).setTextColor(Color.WHITE);
        }
        // The diagnostics and trips refresh buttons get the active style.
        View tripsNav = findViewById(R.id.diagnostics_refresh);
        if (tripsNav instanceof Button) {
            tripsNav.setBackground(activeBackground());
            ((Button) tripsNav).setTextColor(Color.WHITE);
        }
        View todayReport = findViewById(R.id.trips_refresh);
        if (todayReport instanceof Button) {
            todayReport.setBackground(activeBackground());
            ((Button) todayReport).setTextColor(Color.WHITE);
        }
        View centerView = findViewById(R.id.logout_button);
        if (centerView instanceof Button) {
            centerView.setBackground(buttonBackground());
            ((Button) centerView).setTextColor(darkTheme ? Color.parseColor("#F6FBFF") : Color.parseColor("#1E293B"));
        }
        if (deviceDetails != null) {
            deviceDetails.setBackground(cardBackground());
            deviceDetails.setTextColor(Color.parseColor(darkTheme ? "#B9CAE3" : "#64748B"));
        }
        if (deviceSpinner != null) {
            deviceSpinner.setBackground(inputBackground());
        }
        // The header logo is the same in both themes, while the login logo has one version per
        // theme.
        if (logoView != null) {
            logoView.setImageResource(R.drawable.logo_main);
        }
        ImageView loginLogo = findViewById(R.id.login_logo);
        if (loginLogo != null) {
            loginLogo.setImageResource(darkTheme ? R.drawable.logo_dark : R.drawable.logo_light);
        }

        // Stat cards, trip stats and nav buttons are restyled last so they override the generic
        // text colours set by styleInputs.
        styleStatCards();
        styleTripStats();
        updateNavButtons(currentModuleName());

        // The tablet panel gets the new palette, and lastState is cleared before refreshList runs.
        if (tabletLayout != null) {
            boolean dark = darkTheme;
            tabletLayout.darkMode = dark;
            tabletLayout.tabContainer.setBackground(tabletLayout.roundedBackground(18, dark ? "#101E32" : "#FFFFFF"));
            tabletLayout.listColumn.setBackground(tabletLayout.roundedBackground(18, dark ? "#101E32" : "#FFFFFF"));
            tabletLayout.countLabel.setTextColor(tabletLayout.textColor());
            tabletLayout.searchBox.setTextColor(tabletLayout.textColor());
            tabletLayout.searchBox.setHintTextColor(Color.parseColor(dark ? "#9CAEC6" : "#52657B"));
            tabletLayout.searchBox.setBackground(tabletLayout.roundedBackground(10, dark ? "#1B2B42" : "#EEF3F9"));
            for (Button button : tabletLayout.filterButtons) {
                button.setBackgroundTintList(null);
                button.setBackground(tabletLayout.roundedBackground(10, dark ? "#243C58" : "#E3EDFA"));
                button.setTextColor(tabletLayout.textColor());
                button.setTextSize(12);
            }
            tabletLayout.updateTabStyles();
            tabletLayout.lastState = "";
            tabletLayout.refreshList();
        }
        // The web panel follows the theme too, when it exists.
        if (webPanel != null) {
            webPanel.applyTheme(darkTheme);
        }
    }

    /**
     * Each call builds a new drawable, so views never share one instance. The same applies to the
     * background helpers below.
     */
    public final GradientDrawable pageBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                darkTheme
                        ? new int[]{Color.parseColor("#010514"), Color.parseColor("#041636"), Color.parseColor("#020817")}
                        : new int[]{Color.parseColor("#FFFFFF"), Color.parseColor("#EEF5FF"), Color.parseColor("#F5F7FB")});
    }

    /**
     * In the dark theme the eight-digit colours carry an alpha byte, so cards are partly
     * transparent over the page gradient.
     */
    public final GradientDrawable cardBackground() {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                darkTheme
                        ? new int[]{Color.parseColor("#E6071936"), Color.parseColor("#D9082856"), Color.parseColor("#CC041126")}
                        : new int[]{Color.WHITE, Color.WHITE});
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), Color.parseColor(darkTheme ? "#335F93" : "#E2E8F0"));
        return background;
    }

    public final GradientDrawable inputBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(darkTheme ? "#031024" : "#F5F7FB"));
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), Color.parseColor(darkTheme ? "#335F93" : "#CBD5E1"));
        return background;
    }

    public final GradientDrawable buttonBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(darkTheme ? Color.parseColor("#66071936") : Color.WHITE);
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), Color.parseColor(darkTheme ? "#335F93" : "#CBD5E1"));
        return background;
    }

    public final GradientDrawable rowBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(darkTheme ? "#590B2246" : "#F8FAFC"));
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), Color.parseColor(darkTheme ? "#244B79" : "#E2E8F0"));
        return background;
    }

    /**
     * The gradient marks selected or primary controls and depends only on darkTheme.
     */
    public final GradientDrawable activeBackground() {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                darkTheme
                        ? new int[]{Color.parseColor("#0FB9FF"), Color.parseColor("#18F0E7")}
                        : new int[]{Color.parseColor("#2563EB"), Color.parseColor("#1D4ED8")});
        background.setCornerRadius(dp(12));
        return background;
    }

    /**
     * Styles the four trip stat labels, then reapplies the selected row's highlight so a theme
     * change keeps it.
     */
    public final void styleTripStats() {
        int color = Color.parseColor(darkTheme ? "#B9CAE3" : "#64748B");
        TextView[] labels = {tripCountView, distanceView, durationView, averageView};
        for (TextView label : labels) {
            if (label != null) {
                label.setTextColor(color);
                label.setBackground(rowBackground());
                label.setPadding(dp(12), dp(9), dp(12), dp(9));
                label.setIncludeFontPadding(false);
            }
        }
        if (tripEmptyView != null) {
            tripEmptyView.setTextColor(color);
        }
        highlightSelectedTrip();
    }

    /**
     * Styles the four summary cards and the device details in the value colour.
     */
    public final void styleStatCards() {
        int labelColor = Color.parseColor(darkTheme ? "#F6FBFF" : "#1E293B");
        int valueColor = Color.parseColor(darkTheme ? "#B9CAE3" : "#64748B");
        TextView[] values = {obdCard, codesCard, mileageCard, accountCard};
        for (TextView value : values) {
            if (value != null) {
                value.setTextColor(valueColor);
                value.setBackground(rowBackground());
                value.setPadding(dp(12), dp(9), dp(12), dp(9));
                value.setIncludeFontPadding(false);
            }
        }
        if (deviceDetails != null) {
            deviceDetails.setTextColor(valueColor);
        }
    }

    /**
     * The four buttons pair with module names by index. The selected one gets the active gradient,
     * the others a transparent rounded background. Any web module name selects none.
     */
    public final void updateNavButtons(String module) {
        Button[] buttons = {liveButton, diagnosticsButton, tripsButton, accountButton};
        String[] modules = {"live", "diagnostics", "trips", "account"};
        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            if (button == null) {
                continue;
            }
            boolean selected = modules[i].equals(module);
            android.graphics.drawable.GradientDrawable background;
            if (selected) {
                background = activeBackground();
            } else {
                background = new android.graphics.drawable.GradientDrawable();
                background.setColor(Color.TRANSPARENT);
                background.setCornerRadius(dp(11));
            }
            button.setBackground(background);
            button.setTextColor(selected ? Color.WHITE : Color.parseColor(darkTheme ? "#B9CAE3" : "#64748B"));
        }
    }

    /**
     * Removes a pending refresh and forgets it. Calling it with no ticker is harmless.
     */
    public final void cancelRefresh() {
        if (refreshTask != null) {
            uiHandler.removeCallbacks(refreshTask);
        }
        refreshTask = null;
    }

    /**
     * Tablets read currentModule directly. Phones infer the module from the visible panel,
     * checking diagnostics, then trips, then account, and otherwise answer "live".
     */
    public final String currentModuleName() {
        if (tabletLayout != null) {
            return currentModule;
        }
        if (diagnosticsPanel != null && diagnosticsPanel.getVisibility() == View.VISIBLE) {
            return "diagnostics";
        }
        if (tripsPanel != null && tripsPanel.getVisibility() == View.VISIBLE) {
            return "trips";
        }
        if (accountPanel != null && accountPanel.getVisibility() == View.VISIBLE) {
            return "account";
        }
        return "live";
    }

    /**
     * Cycles auto, light, dark and back to auto and persists the choice. darkTheme is recomputed,
     * and in auto mode applyAutoTheme may request location permission first.
     */
    public final void toggleTheme() {
        if ("auto".equals(themeMode)) {
            themeMode = "light";
        } else if ("light".equals(themeMode)) {
            themeMode = "dark";
        } else {
            themeMode = "auto";
        }

        prefs.edit().putString("theme_mode", themeMode).apply();
        darkTheme = isNightTime();
        if ("auto".equals(themeMode)) {
            applyAutoTheme();
        }
        applyThemeToViews();
        applyMapStyle();
    }

    /**
     * Only the tablet panel reacts to configuration changes here.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (tabletLayout != null) {
            tabletLayout.applyLayout(newConfig);
        }
    }

    /**
     * Reads the theme before any layout so the bars are right from the start, sets up the shared
     * client, back handling and the biometric prompt, then shows the lock when a session exists
     * and the login screen otherwise.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("truetrace_prefs", MODE_PRIVATE);
        themeMode = prefs.getString("theme_mode", "auto");
        darkTheme = isNightTime();
        updateSystemBars();
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);

        ApiClient client;
        // The lock on the class makes concurrent first calls create a single ApiClient, which
        // later activity instances reuse.
        synchronized (ApiClient.class) {
            if (ApiClient.instance == null) {
                ApiClient.instance = new ApiClient(this);
            }
            client = ApiClient.instance;
        }
        apiClient = client;

        getOnBackPressedDispatcher().addCallback(this, new BackCallback(this));

        String title = getString(R.string.biometric_title);
        String subtitle = getString(R.string.biometric_subtitle);
        // Weak biometrics or the device PIN, pattern or password are both accepted, and the lock
        // screen checks the same set.
        int authenticators = Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL;
        // Negative button text stays unset, as the authenticator set allows device credential.
        promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(title).setSubtitle(subtitle)
                .setAllowedAuthenticators(authenticators).build();
        Executor exec = ContextCompat.getMainExecutor(this);
        MainActivityStatusHandler callback = new MainActivityStatusHandler(this);
        promptManager = new BiometricPrompt(this, exec, callback);

        if ("auto".equals(themeMode)) {
            applyAutoTheme();
        }

        if (apiClient.isLoggedIn()) {
            showBiometricLock();
        } else {
            showLogin();
        }
    }

    /**
     * Shows the lock layout with polling and replay stopped. When the device can authenticate, the
     * prompt is started through a posted task; otherwise awaitingAuth is set and the session check
     * screen is shown.
     */
    public final void showBiometricLock() {
        cancelRefresh();
        stopReplay();
        screenReady = false;
        setLayoutRes(R.layout.activity_lock);
        Button lockButton = findViewById(R.id.lock_unlock);
        Button disconnectButton = findViewById(R.id.lock_disconnect);
        lockButton.setOnClickListener(new MainActionListener(this, 23));
        disconnectButton.setOnClickListener(new MainActionListener(this, 24));
        boolean biometricReady = BiometricManager.from(this).canAuthenticate(
                Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
        if (biometricReady) {
            uiHandler.post(new UiTask(this, 4));
        } else {
            awaitingAuth = true;
            showLoginScreen();
        }
    }

    /**
     * Opens the biometric prompt when a session exists and the device can authenticate. Without a
     * session it goes to login, and without biometrics it falls back to the session check screen.
     */
    public final void authenticate() {
        if (authInProgress) return;
        if (!apiClient.isLoggedIn()) {
            showLogin();
            return;
        }
        boolean ready = BiometricManager.from(this).canAuthenticate(
                Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
        if (!ready) {
            awaitingAuth = true;
            showLoginScreen();
            return;
        }
        TextView hintView = findViewById(R.id.lock_hint);
        if (hintView != null) {
            hintView.setText(R.string.biometric_hint);
        }
        // BiometricPrompt shows nothing once the state is saved, so no prompt is then pending.
        authInProgress = !getSupportFragmentManager().isStateSaved();
        promptManager.authenticate(promptInfo);
    }

    /**
     * Shows the check layout and asks the server for the current user, with ResultHandler handling
     * the answer.
     */
    public final void showLoginScreen() {
        cancelRefresh();
        screenReady = false;
        setLayoutRes(R.layout.activity_check);
        apiClient.getJson("/api/mobile/me", new ResultHandler(this, 2));
    }

    /**
     * After onStop flagged the session, the app goes back to the lock or to login. Otherwise, on a
     * ready main screen in the awaitingAuth state, the refresh ticker is started again.
     */
    @Override
    public final void onStart() {
        super.onStart();

        if (needsReauth && apiClient != null) {
            needsReauth = false;
            if (apiClient.isLoggedIn()) {
                showBiometricLock();
            } else {
                showLogin();
            }
            return;
        }

        if (screenReady && awaitingAuth) {
            cancelRefresh();
            refreshTask = new PlaybackTicker(this, 0);
            uiHandler.postDelayed(refreshTask, 1000);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // resumed tracks whether the activity is in the foreground for code that checks it.
        resumed = true;
    }

    @Override
    public final void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * Normally a logged-in main screen in the awaitingAuth state is flagged for the lock on
     * return, unless this is a configuration change, and the web panel is destroyed. With
     * skipStopCleanup set or a file picker open, only the tickers stop and the web panel is kept.
     */
    @Override
    public final void onStop() {
        if (!skipStopCleanup && (webPanel == null || !webPanel.filePickerOpen)) {
            if (screenReady && awaitingAuth && apiClient != null && apiClient.isLoggedIn()
                    && !isChangingConfigurations()) {
                needsReauth = true;
                awaitingAuth = false;
                cancelRefresh();
                stopReplay();
            }
            if (webPanel != null) {
                webPanel.destroyWebView();
                webPanel = null;
            }
            super.onStop();
            return;
        }
        cancelRefresh();
        stopReplay();
        super.onStop();
    }

    /**
     * Destroys the web panel and stops the tickers and marker animations before the activity goes
     * away.
     */
    @Override
    public final void onDestroy() {
        if (webPanel != null) {
            webPanel.destroyWebView();
            webPanel = null;
        }
        cancelRefresh();
        stopReplay();
        clearAnimators();
        super.onDestroy();
    }

    /**
     * Keeps the map, applies the theme style, disables the toolbar and indoor picker, enables the
     * compass and zoom buttons, and installs the custom info window before drawing the markers.
     */
    @Override
    public final void onMapReady(GoogleMap map) {
        googleMap = map;
        applyMapStyle();
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this));
        updateMarkers();
    }

    /**
     * Code 42 matches the request in applyAutoTheme. The theme is recomputed whether or not
     * permission was granted, since isNightTime falls back to fixed hours without a location.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 42) {
            darkTheme = isNightTime();
            applyThemeToViews();
            applyMapStyle();
        }
    }

}
