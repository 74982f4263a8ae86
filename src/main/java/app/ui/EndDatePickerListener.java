/*
 * Handles the first pick of a custom trip period. The chosen day becomes the start date, and a
 * second picker opens for the end date, carrying a ceiling 30 days later for PeriodDateSetListener
 * to check.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import one.truetrace.app.MainActivity;

public final class EndDatePickerListener implements DatePickerDialog.OnDateSetListener {
    public final MainActivity activity;

    public EndDatePickerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        MainActivity activity = this.activity;
        // DatePicker months are zero-based, hence month + 1: month 0 is written as 01, and every
        // part is zero-padded.
        String start = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        // 30 days later, as the end-date ceiling, computed in the app time zone.
        Calendar ceiling = Calendar.getInstance(TimeUtil.zone);
        // clear() drops the current time fields, so the result depends only on the chosen day with
        // the hour fixed at noon.
        ceiling.clear();
        ceiling.set(year, month, day, 12, 0, 0);
        ceiling.add(Calendar.DATE, 30);
        SimpleDateFormat ceilingFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        ceilingFormat.setTimeZone(TimeUtil.zone);
        String ceilingDate = ceilingFormat.format(ceiling.getTime());
        // The end picker opens on the start day, and its listener receives both the start string
        // and the ceiling string.
        Dialog endPicker = new DatePickerDialog(activity, new PeriodDateSetListener(activity, start, ceilingDate),
                year, month, day);
        endPicker.setTitle("Fin de la période · 31 jours maximum");
        endPicker.show();
    }
}
