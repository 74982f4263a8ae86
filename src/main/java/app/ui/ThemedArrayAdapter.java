/*
 * Array adapter for spinner items that recolours each row from the activity's darkTheme flag at
 * bind time. A theme switch therefore shows on the next redraw.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import one.truetrace.app.MainActivity;
import one.truetrace.app.R;

public final class ThemedArrayAdapter extends ArrayAdapter {
   public final MainActivity activity;

   /**
    * hostActivity supplies the context for the spinner_item layout, while activity supplies the
    * theme flag and dp conversion; both may be the same object.
    */
   public ThemedArrayAdapter(MainActivity activity, MainActivity hostActivity, ArrayList items) {
      super(hostActivity, R.layout.spinner_item, items);
      this.activity = activity;
   }

   @Override
   public final View getDropDownView(int position, View convertView, ViewGroup parent) {
      // The cast expects the layout's root view to be a TextView. Every recycled view is
      // recoloured, because convertView may still carry the other theme's colours.
      TextView view = (TextView)super.getDropDownView(position, convertView, parent);
      MainActivity main = this.activity;
      String textColor;
      if (main.darkTheme) {
         textColor = "#F6FBFF";
      } else {
         textColor = "#1E293B";
      }

      view.setTextColor(Color.parseColor(textColor));
      int background;
      // Dropdown rows get an explicit dark or white background; closed rows in getView keep the
      // layout's background.
      if (main.darkTheme) {
         background = Color.parseColor("#071936");
      } else {
         background = Color.WHITE;
      }

      view.setBackgroundColor(background);
      return (View)view;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      TextView view = (TextView)super.getView(position, convertView, parent);
      MainActivity main = this.activity;
      String textColor;
      if (main.darkTheme) {
         textColor = "#F6FBFF";
      } else {
         textColor = "#1E293B";
      }

      view.setTextColor(Color.parseColor(textColor));
      // Only the closed spinner row gets 16 dp of horizontal padding.
      view.setPadding(main.dp(16), 0, main.dp(16), 0);
      return (View)view;
   }
}
