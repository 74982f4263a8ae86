/*
 * Builds the content of map marker info windows as a vertical box with a bold one-line title and a
 * body of at most two lines. Markers tagged with a Vehicle take their text from it. Other markers
 * use their own title and snippet, and string resources fill in when those are empty.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import one.truetrace.app.MainActivity;
import one.truetrace.app.R;

public final class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final MainActivity activity;

    public MarkerInfoWindowAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final View getInfoWindow(Marker marker) {
        // Returning null here makes the map call getInfoContents and wrap its view in the standard
        // bubble frame.
        return null; // default bubble frame, content below
    }

    @Override
    public final View getInfoContents(Marker marker) {
        MainActivity activity = this.activity;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
        // The box width is fixed through dp(250), so long text is cut with an ellipsis rather than
        // widening the bubble.
        box.setLayoutParams(new ViewGroup.LayoutParams(activity.dp(250), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(activity);
        title.setTextColor(Color.parseColor("#0F172A"));
        title.setTextSize(15);
        // Bold is applied on top of the view's current typeface.
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);

        TextView body = new TextView(activity);
        body.setTextColor(Color.parseColor("#475569"));
        body.setTextSize(13);
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = activity.dp(4);
        body.setLayoutParams(bodyParams);

        // The tag decides the text source; a null tag or any non-Vehicle object falls to the title
        // and snippet branch.
        Object tag = marker.getTag();
        if (tag instanceof Vehicle) {
            Vehicle device = (Vehicle) tag;
            title.setText(device.getDisplayName());
            body.setText(device.describe());
        } else {
            String titleText = marker.getTitle();
            String snippet = marker.getSnippet();
            // A null or empty title shows player_initial; a null or empty snippet shows
            // waiting_position.
            title.setText(titleText == null || titleText.isEmpty()
                    ? activity.getString(R.string.player_initial) : titleText);
            body.setText(snippet == null || snippet.isEmpty()
                    ? activity.getString(R.string.waiting_position) : snippet);
        }
        // The title gets explicit match-parent params, while the body keeps bodyParams with its 4
        // dp top margin.
        box.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(body);
        return box;
    }
}
