/*
 * The constructor builds the tablet chrome once: a button per TABS entry, listeners on the three
 * filter buttons and the search box, and the column layout for the current orientation. After
 * that, setVehicles and every filter or search change go through refreshList. refreshList filters
 * the stored vehicles and rebuilds the rows only when a key of filter, query, selection and shown
 * vehicles differs from the last one. Row clicks select through the activity's device spinner,
 * never directly.
 */
package app.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import one.truetrace.app.MainActivity;
import one.truetrace.app.R;

/**
 * The tablet shell around the main layout (screens 600 dp wide or more): a tab bar for the four
 * native modules and the seven web modules, the vehicle list with its search and filters, the
 * native panels (leftColumn), the map (rightColumn) and the overlay that holds the web panel.
 */
public final class VehiclePanel {
    /** Each tab: the module switchModule takes, then its label. */
    public static final String[][] TABS = {{"live", "Direct"}, {"diagnostics", "Diagnostics"},
            {"trips", "Trajets"}, {"account", "Compte"}, {"overview", "Vue d’ensemble"},
            {"devices", "Véhicules"}, {"alerts", "Alertes"}, {"geofences", "Zones"},
            {"orders", "Commandes"}, {"subscriptions", "Abonnements"}, {"activate", "Activer un GPS"}};
    /** The filters, in the order of filterButtons. */
    public static final String[] FILTERS = {"all", "online", "offline"};

    public final MainActivity activity;
    public final ActivityHolder holder;
    public final LinearLayout tabContainer;
    public final LinearLayout columns;
    public final View leftColumn;
    public final View rightColumn;
    public final View listColumn;
    public final View vehicleHeader;
    public final ViewGroup overlay;
    public final EditText searchBox;
    public final TextView countLabel;
    public final LinearLayout vehicleList;
    /**
     * Tab buttons in TABS order; each button's tag holds its module.
     */
    public final ArrayList<Button> tabs = new ArrayList<>();
    /**
     * Indexed in step with FILTERS, which refreshList relies on.
     */
    public final ArrayList<Button> filterButtons = new ArrayList<>();
    /**
     * A private copy made in setVehicles, so edits to the activity's list appear only after the
     * next call.
     */
    public ArrayList<Vehicle> vehicles = new ArrayList<>();
    /**
     * updateTabStyles marks the tab whose tag equals this.
     */
    public String selectedTab = "live";
    /** "all", "online" or "offline". */
    public String filter = "all";
    /** What the list shows now; refreshList rebuilds the rows only when this changes. */
    public String lastState = "";
    /**
     * -1 until setVehicles supplies one; the row whose vehicleId equals it is highlighted.
     */
    public int selectedId = -1;
    /**
     * Read once from the activity's theme flag; every colour chosen below depends on it.
     */
    public boolean darkMode;

    public VehiclePanel(MainActivity activity, ActivityHolder holder) {
        this.activity = activity;
        this.holder = holder;
        darkMode = activity.darkTheme;
        tabContainer = activity.findViewById(R.id.tab_container);
        columns = activity.findViewById(R.id.tablet_columns);
        leftColumn = activity.findViewById(R.id.main_drawer);
        rightColumn = activity.findViewById(R.id.right_column);
        listColumn = activity.findViewById(R.id.list_column);
        vehicleHeader = activity.findViewById(R.id.vehicle_header);
        overlay = activity.findViewById(R.id.web_overlay);
        searchBox = activity.findViewById(R.id.vehicle_search);
        countLabel = activity.findViewById(R.id.vehicle_count);
        vehicleList = activity.findViewById(R.id.vehicle_list);

        // Each tab stores its module as the tag, which updateTabStyles compares and the click
        // passes to switchModule. Buttons are 40 dp high with 6 dp after each.
        for (String[] tab : TABS) {
            Button button = new Button(activity);
            button.setText(tab[1]);
            button.setAllCaps(false);
            button.setTag(tab[0]);
            button.setOnClickListener(view -> activity.switchModule(tab[0]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(40));
            params.setMarginEnd(activity.dp(6));
            tabContainer.addView(button, params);
            tabs.add(button);
        }
        // These ids must stay in FILTERS order, since index i ties a button to its filter value.
        int[] filterIds = {R.id.filter_all, R.id.filter_online, R.id.filter_offline};
        for (int i = 0; i < filterIds.length; i++) {
            Button button = activity.findViewById(filterIds[i]);
            String value = FILTERS[i];
            button.setOnClickListener(view -> {
                filter = value;
                refreshList();
            });
            filterButtons.add(button);
        }
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                refreshList();
            }
        });
        applyLayout(activity.getResources().getConfiguration());
    }

    /**
     * Stores the selection and a copy of the list; refreshList then decides whether anything is
     * redrawn.
     */
    public void setVehicles(int selectedId, ArrayList<Vehicle> devices) {
        this.selectedId = selectedId;
        this.vehicles = new ArrayList<>(devices);
        refreshList();
    }

    /** Rebuilds the rows for the filter and the search (name or serial number), if they changed. */
    public void refreshList() {
        // Trimmed and lower-cased with Locale.ROOT, so case folding is the same in every device
        // language: "  Van " becomes "van".
        String query = searchBox.getText().toString().trim().toLowerCase(Locale.ROOT);
        // The refresh key: for filter online, an empty query, selection 7 and one shown online
        // vehicle 7 named van, it reads online||7|7:van:true.
        StringBuilder state = new StringBuilder(filter).append('|').append(query).append('|').append(selectedId);
        ArrayList<Vehicle> shown = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            boolean online = vehicle.isOnline();
            // Skips vehicles on the wrong side of the online filter; all lets every vehicle
            // through.
            if (("online".equals(filter) && !online) || ("offline".equals(filter) && online)) continue;
            // String.valueOf keeps a null name or serial from throwing in toLowerCase.
            String name = String.valueOf(vehicle.getDisplayName()).toLowerCase(Locale.ROOT);
            String serial = String.valueOf(vehicle.serialNumber).toLowerCase(Locale.ROOT);
            // An empty query keeps every vehicle. Otherwise the name or serial must contain it, so
            // 12 finds serial AB123.
            if (!query.isEmpty() && !name.contains(query) && !serial.contains(query)) continue;
            shown.add(vehicle);
            // Each shown vehicle adds its id, lower-cased name and online state to the key.
            state.append('|').append(vehicle.vehicleId).append(':').append(name).append(':').append(online);
        }
        // With the same key as last time, the existing rows stay and nothing is restyled.
        if (state.toString().equals(lastState)) return;
        lastState = state.toString();

        // Shown over total, for example 3 / 10 véhicule(s).
        countLabel.setText(String.format(Locale.getDefault(), "%d / %d véhicule(s)", shown.size(), vehicles.size()));
        for (int i = 0; i < filterButtons.size(); i++) {
            Button button = filterButtons.get(i);
            boolean active = filter.equals(FILTERS[i]);
            // The active filter takes the accent colour and the others a muted one, in both
            // themes.
            button.setBackground(roundedBackground(10, active ? (darkMode ? "#0FB9FF" : "#2563EB") : (darkMode ? "#243C58" : "#E3EDFA")));
            button.setTextColor(active ? Color.WHITE : textColor());
        }
        vehicleList.removeAllViews();
        for (Vehicle vehicle : shown) {
            boolean selected = vehicle.vehicleId == selectedId;
            TextView row = new TextView(activity);
            row.setText(vehicle.getDisplayName() + "\n" + (vehicle.isOnline() ? "En ligne" : "Hors ligne")
                    + (vehicle.engineOn ? " · moteur allumé" : ""));
            row.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
            row.setTextColor(selected ? Color.WHITE : textColor());
            row.setBackground(roundedBackground(12, selected ? (darkMode ? "#0FB9FF" : "#2563EB") : (darkMode ? "#1B2B42" : "#EEF3F9")));
            int id = vehicle.vehicleId;
            // The row chooses the vehicle as the spinner does, through its selection.
            row.setOnClickListener(view -> {
                // Looked up by id, because a filtered or searched list no longer lines up with the
                // indexes of activity.devices.
                for (int i = 0; i < activity.devices.size(); i++) {
                    if (activity.devices.get(i).vehicleId == id) activity.deviceSpinner.setSelection(i);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = activity.dp(6);
            vehicleList.addView(row, params);
        }
    }

    /** Marks the current tab. */
    public void updateTabStyles() {
        for (Button tab : tabs) {
            boolean selected = tab.getTag().equals(selectedTab);
            // Clearing the tint lets the drawable's own colour show unaltered.
            tab.setBackgroundTintList(null);
            tab.setBackground(roundedBackground(12, selected ? (darkMode ? "#0FB9FF" : "#2563EB") : (darkMode ? "#243C58" : "#E3EDFA")));
            tab.setTextColor(selected ? Color.WHITE : textColor());
        }
    }

    /** Side by side in landscape, stacked in portrait. */
    public void applyLayout(Configuration configuration) {
        // In landscape, the list and the native panels keep fixed widths of 300 and 440 dp and the
        // map takes the rest. In portrait, the three split the height equally.
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        columns.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        listColumn.setLayoutParams(columnParams(landscape, 300, 0));
        leftColumn.setLayoutParams(columnParams(landscape, 440, 0));
        rightColumn.setLayoutParams(columnParams(landscape, 0, 1));
    }

    /**
     * In landscape, a column gets a fixed width, or width 0 with the weight when weight is set, at
     * full height. Portrait ignores both and gives full width, height 0, weight 1. Fixed columns
     * get 8 dp margins and the weighted one none, so (true, 300, 0) gives 300 dp wide with 8 dp
     * around.
     */
    private LinearLayout.LayoutParams columnParams(boolean landscape, int widthDp, float weight) {
        LinearLayout.LayoutParams params = landscape
                ? new LinearLayout.LayoutParams(weight > 0 ? 0 : activity.dp(widthDp),
                        ViewGroup.LayoutParams.MATCH_PARENT, weight)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        int margin = weight > 0 ? 0 : activity.dp(8);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    /**
     * A new drawable per call, so no two views share one; each colour is a #RRGGBB literal read by
     * Color.parseColor.
     */
    public GradientDrawable roundedBackground(int radiusDp, String color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(color));
        background.setCornerRadius(activity.dp(radiusDp));
        return background;
    }

    public int textColor() {
        // Near-white text on the dark theme and dark navy on the light one.
        return Color.parseColor(darkMode ? "#EDF5FF" : "#1A2C43");
    }
}
