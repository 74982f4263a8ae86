/*
 * Holds one device's details read from a JSON object. It derives a display name, whether a
 * position is known, whether the device is online, and a one-line French status.
 */
package app.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class Vehicle {
    public int vehicleId;
    public String name;
    public String serialNumber;
    public String vehicleName;
    public String vehicleVin;
    public String simIccid;
    public String lastObdAt;
    public String insuranceExpiryDate;
    public String annualReviewExpiryDate;
    public double latitude;
    public double longitude;
    public double speed;
    public boolean engineOn;
    public String lastSignal;
    public double mileageKm;
    public int faultCount;
    public double fuelLevelL;

    /**
     * Null, empty and the literal text "null" are treated alike, and for any of them b is returned
     * as given.
     */
    public static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty() && !"null".equals(a)) return a;
        return b;
    }

    public final String getDisplayName() {
        // Uses the same rule as firstNonEmpty, with the serial number as fallback, which may
        // itself be empty.
        if (name != null && !name.isEmpty() && !"null".equals(name)) return name;
        return serialNumber;
    }

    /**
     * Only both coordinates at zero count as no position, so a latitude of 0 with a nonzero
     * longitude still counts as a position.
     */
    public final boolean hasPosition() { return latitude != 0 || longitude != 0; }

    // Online when the last signal is less than five minutes old
    public final boolean isOnline() {
        if (lastSignal == null || lastSignal.isEmpty() || "null".equals(lastSignal)) return false;
        // The text is parsed from its start; if it does not match, the device counts as offline.
        // Example: a signal 2 minutes old gives 120000 ms, which is under 300000, so online. A
        // future timestamp gives a negative difference and also counts as online.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("America/Toronto"));
        try {
            Date d = sdf.parse(lastSignal);
            return d != null && (System.currentTimeMillis() - d.getTime()) < 300000;
        } catch (ParseException e) { return false; }
    }

    public final String describe() {
        String status = isOnline() ? "En ligne" : "Hors ligne";
        String engine = engineOn ? "moteur allume" : "moteur arrete";
        // Speed is rounded to whole km/h in the device locale, so 42.6 gives "En ligne - 43 km/h -
        // moteur allume".
        return String.format(Locale.getDefault(), "%s - %.0f km/h - %s", status, speed, engine);
    }

    public static Vehicle fromJson(JSONObject obj) {
        Vehicle v = new Vehicle();
        // Missing numbers become 0 and a missing engine flag becomes false, so absent coordinates
        // make hasPosition false.
        v.vehicleId = obj.optInt("id");
        v.name = obj.optString("name", "");
        v.serialNumber = obj.optString("serial_number", "");
        v.vehicleName = obj.optString("vehicle_name", "");
        v.vehicleVin = obj.optString("vehicle_vin", "");
        v.simIccid = obj.optString("sim_iccid", "");
        v.lastObdAt = obj.optString("last_obd_at", "");
        v.insuranceExpiryDate = obj.optString("insurance_expiry_date", "");
        v.annualReviewExpiryDate = obj.optString("annual_review_expiry_date", "");
        v.lastSignal = obj.optString("last_signal", "");
        v.latitude = obj.optDouble("latitude", 0);
        v.longitude = obj.optDouble("longitude", 0);
        v.speed = obj.optDouble("speed", 0);
        v.mileageKm = obj.optDouble("mileage_km", 0);
        v.fuelLevelL = obj.optDouble("fuel_level_l", 0);
        v.faultCount = obj.optInt("fault_count", 0);
        v.engineOn = obj.optBoolean("engine_on", false);
        return v;
    }
}
