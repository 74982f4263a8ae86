/*
 * Validates the end date of a custom trip period against the start and ceiling dates passed in. It
 * then stores the period on the activity and reloads trips.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.Toast;

import java.util.Locale;

import one.truetrace.app.MainActivity;

public final class PeriodDateSetListener implements DatePickerDialog.OnDateSetListener {
    public final String endDate;
    public final String startDate;
    public final MainActivity activity;

    public PeriodDateSetListener(MainActivity activity, String start, String end) {
        this.activity = activity;
        this.startDate = start;
        this.endDate = end;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        MainActivity activity = this.activity;
        String selected = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        // Zero-padded yyyy-MM-dd strings sort in the same order as the dates they encode, so
        // string comparison checks the range, with both bounds inclusive. An end date before the
        // start or after the ceiling shows a toast and keeps the previous period.
        if (selected.compareTo(startDate) < 0 || selected.compareTo(endDate) > 0) {
            Toast.makeText(activity, "Choisissez une période de 31 jours maximum, dans l’ordre des dates.", Toast.LENGTH_LONG).show();
            return;
        }
        activity.tripFromDate = startDate;
        activity.tripToDate = selected;
        activity.loadTrips();
    }
}
