/*
 * Moves a map marker along a straight line between two coordinates as an animator advances,
 * setting one position per update.
 */
package app.ui;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public final class MarkerAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final LatLng from;
    public final LatLng to;
    public final Marker marker;

    public MarkerAnimationListener(LatLng from, LatLng to, Marker marker) {
        this.from = from;
        this.to = to;
        this.marker = marker;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The animated value must be a Float, as the cast requires. Each axis is interpolated
        // linearly: latitude 10 to 20 with t = 0.25 gives 12.5.
        float t = (float) animation.getAnimatedValue();
        Marker marker = this.marker;
        LatLng position = new LatLng(
                from.latitude + (to.latitude - from.latitude) * t,
                from.longitude + (to.longitude - from.longitude) * t);
        marker.setPosition(position);
    }
}
