/*
 * Records the app's map calls on a real GoogleMap built over proxy delegates, so that tests and
 * the printout can read them back.
 */
package stub;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google Maps, which never delivers a map here (no Play services). It builds the real
 * GoogleMap class on a delegate of its own that records what the app draws: markers, polylines,
 * map type, style and camera, so that they can be printed and checked. The marker and polyline
 * delegates are play-services-maps 18.0.2's obfuscated interfaces (zzx, zzad); the method names
 * below are the ones Marker and Polyline call in that version.
 */
public final class MapStandIn {
    /** A camera update as CameraUpdateFactory made it. */
    record Move(LatLng target, Float zoom, LatLngBounds bounds) {
    }

    public static final class MarkerRecord {
        public LatLng position;
        public String title;
        public String snippet;
        public boolean visible;
        public boolean removed;
        public boolean infoWindowShown;
        /** The texts of the bubble that the app's InfoWindowAdapter drew when it was last shown. */
        public String infoWindow;
        public float rotation;
        public float hue;
        IObjectWrapper tag;
    }

    public static final class PolylineRecord {
        public List<LatLng> points;
        public int color;
        public boolean visible;
        public boolean removed;
    }

    public final List<MarkerRecord> markers = new ArrayList<>();
    public final List<PolylineRecord> polylines = new ArrayList<>();
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    public MapStyleOptions style;
    public LatLng target = new LatLng(0, 0);
    public float zoom = 2;
    public int cameraMoves;
    com.google.android.gms.maps.internal.zzi infoWindowAdapter;
    public final GoogleMap map;

    public MapStandIn() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (self, method, args) -> switch (method.getName()) {
            case "newLatLng" -> ObjectWrapper.wrap(new Move((LatLng) args[0], null, null));
            case "newLatLngZoom" -> ObjectWrapper.wrap(new Move((LatLng) args[0], (Float) args[1], null));
            case "newLatLngBounds", "newLatLngBoundsWithSize" -> ObjectWrapper.wrap(new Move(null, null, (LatLngBounds) args[0]));
            default -> null;
        }));
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zzi.class,
                (self, method, args) -> args != null && args.length == 1 && args[0] instanceof Float ? ObjectWrapper.wrap(args[0]) : null));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (self, method, args) -> mapCall(method, args)));
    }

    Object mapCall(Method method, Object[] args) {
        switch (method.getName()) {
            case "addMarker": {
                MarkerOptions options = (MarkerOptions) args[0];
                MarkerRecord marker = new MarkerRecord();
                marker.position = options.getPosition();
                marker.title = options.getTitle();
                marker.snippet = options.getSnippet();
                marker.visible = options.isVisible();
                marker.rotation = options.getRotation();
                BitmapDescriptor icon = options.getIcon();
                marker.hue = hue(icon == null ? null : icon.zza());
                markers.add(marker);
                return proxy(method.getReturnType(), (self, call, values) -> marker(marker, self, call, values));
            }
            case "addPolyline": {
                PolylineOptions options = (PolylineOptions) args[0];
                PolylineRecord line = new PolylineRecord();
                line.points = new ArrayList<>(options.getPoints());
                line.color = options.getColor();
                line.visible = options.isVisible();
                polylines.add(line);
                return proxy(method.getReturnType(), (self, call, values) -> polyline(line, self, call, values));
            }
            case "setMapType":
                mapType = (Integer) args[0];
                return null;
            case "getMapType":
                return mapType;
            case "setMapStyle":
                style = (MapStyleOptions) args[0];
                return true;
            // Every camera update lands at once: nothing is animated and any callback passed in is
            // never called. A bounds update only recentres on the bounds' center and keeps the
            // zoom, whereas a real map would also zoom to fit.
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                Move move = (Move) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                cameraMoves++;
                if (move.bounds() != null) {
                    target = move.bounds().getCenter();
                } else {
                    target = move.target();
                    if (move.zoom() != null) zoom = move.zoom();
                }
                return null;
            case "getCameraPosition":
                return new CameraPosition(target, zoom, 0, 0);
            case "getProjection":
                // Only getVisibleRegion answers here; every other projection call gives the
                // default value.
                return proxy(method.getReturnType(), (self, call, values) -> "getVisibleRegion".equals(call.getName()) ? visibleRegion() : null);
            case "setInfoWindowAdapter":
                infoWindowAdapter = (com.google.android.gms.maps.internal.zzi) args[0];
                return null;
            case "getUiSettings":
                // Settings calls are accepted and ignored.
                return proxy(method.getReturnType(), (self, call, values) -> null);
            default:
                return null;
        }
    }

    /** What a 400-pixel-wide view shows around the camera target at the current zoom. */
    VisibleRegion visibleRegion() {
        double span = 360 / Math.pow(2, zoom) * 400 / 256;
        LatLng southWest = new LatLng(target.latitude - span / 2, target.longitude - span / 2);
        LatLng northEast = new LatLng(target.latitude + span / 2, target.longitude + span / 2);
        return new VisibleRegion(southWest, new LatLng(southWest.latitude, northEast.longitude),
                new LatLng(northEast.latitude, southWest.longitude), northEast, new LatLngBounds(southWest, northEast));
    }

    Object marker(MarkerRecord marker, Object self, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "zzi": return marker.position;
            case "zzu": marker.position = (LatLng) args[0]; return null;
            case "zzl": return marker.title;
            case "zzy": marker.title = (String) args[0]; return null;
            case "zzk": return marker.snippet;
            case "zzw": marker.snippet = (String) args[0]; return null;
            case "zzG": return marker.visible;
            case "zzz": marker.visible = (Boolean) args[0]; return null;
            case "zze": return marker.rotation;
            case "zzv": marker.rotation = (Float) args[0]; return null;
            case "zzh": return marker.tag;
            case "zzx": marker.tag = (IObjectWrapper) args[0]; return null;
            case "zzs": marker.hue = hue((IObjectWrapper) args[0]); return null;
            case "zzB":
                marker.infoWindowShown = true;
                // As a map does, the bubble comes from the adapter: getInfoWindow (zzc), else getInfoContents (zzb).
                if (infoWindowAdapter != null) {
                    com.google.android.gms.internal.maps.zzx delegate = (com.google.android.gms.internal.maps.zzx) self;
                    Object view = ObjectWrapper.unwrap(infoWindowAdapter.zzc(delegate));
                    if (view == null) view = ObjectWrapper.unwrap(infoWindowAdapter.zzb(delegate));
                    marker.infoWindow = view == null ? null : texts((android.view.View) view);
                }
                return null;
            case "zzm": marker.infoWindowShown = false; return null;
            case "zzF": return marker.infoWindowShown;
            // The record stays in the list, flagged as removed, so counts must filter on removed.
            case "zzn": marker.removed = true; return null;
            case "zzg": return System.identityHashCode(marker);
            case "zzC": return args[0] == self;
            default: return defaultValue(method);
        }
    }

    static String texts(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(out.length() == 0 ? "" : " / ").append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static Object polyline(PolylineRecord line, Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "zzn": return line.points;
            case "zzv": line.points = new ArrayList<>((List<LatLng>) args[0]); return null;
            case "zzf": return line.color;
            case "zzq": line.color = (Integer) args[0]; return null;
            case "zzE": return line.visible;
            case "zzy": line.visible = (Boolean) args[0]; return null;
            case "zzo": line.removed = true; return null;
            case "zzh": return System.identityHashCode(line);
            case "zzB": return args[0] == self;
            default: return defaultValue(method);
        }
    }

    interface Call {
        Object answer(Object self, Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Call call) {
        // Object methods are answered by identity, so two proxies are equal only when they are the
        // same instance.
        InvocationHandler handler = (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "hashCode": return System.identityHashCode(self);
                    case "equals": return self == args[0];
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            Object answer = call.answer(self, method, args);
            // Any call the handlers leave unanswered returns 0, false or null according to the
            // method's return type, never an error.
            return answer == null ? defaultValue(method) : answer;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    static Object defaultValue(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        return null;
    }

    /** The hue of a default marker icon (the stand-in's BitmapDescriptorFactory wraps it), else 0. */
    static float hue(IObjectWrapper icon) {
        Object hue = icon == null ? null : ObjectWrapper.unwrap(icon);
        return hue instanceof Float ? (Float) hue : 0;
    }

    /** The map as the start prints it. */
    public String describe() {
        StringBuilder out = new StringBuilder(String.format(Locale.US, "carte: type=%s style=%s caméra=%.5f,%.5f zoom=%.0f",
                mapType == GoogleMap.MAP_TYPE_SATELLITE ? "satellite" : "normal", style == null ? "défaut" : "sombre",
                target.latitude, target.longitude, zoom));
        for (MarkerRecord marker : markers) {
            if (marker.removed) continue;
            out.append(String.format(Locale.US, "\n  marqueur \"%s\" %.5f,%.5f teinte=%.0f%s%s", marker.title, marker.position.latitude,
                    marker.position.longitude, marker.hue, marker.visible ? "" : " (masqué)", marker.infoWindowShown ? " [bulle: " + marker.infoWindow + "]" : ""));
        }
        // Consecutive lines of one colour, such as a replayed trip's segments, print as one row.
        PolylineRecord first = null;
        int count = 0, points = 0;
        for (PolylineRecord line : polylines) {
            if (line.removed) continue;
            if (first != null && line.color != first.color) {
                out.append(String.format(Locale.US, "\n  tracé #%06X: %d ligne(s), %d points", first.color & 0xFFFFFF, count, points));
                count = points = 0;
            }
            first = count == 0 ? line : first;
            count++;
            points += line.points.size();
        }
        if (count > 0) out.append(String.format(Locale.US, "\n  tracé #%06X: %d ligne(s), %d points", first.color & 0xFFFFFF, count, points));
        return out.toString();
    }
}
