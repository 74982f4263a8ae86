/*
 * Drives the real MainActivity under Robolectric from text commands and prints the resulting
 * screen after each one.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.Dispatcher;
import one.truetrace.app.MainActivity;
import one.truetrace.app.R;

/**
 * Stand-in for the device around the app (screen, touch, keyboard, document picker, biometric
 * sensor) in Robolectric, the host that runs the real MainActivity. It reads simple commands, does
 * the device's part, lets the app's work finish, hands the map stand-in to onMapReady once the main
 * screen shows, serves the web panel through WebEngine, and prints the screen's visible texts.
 */
public final class Device {
    static final List<String> DOCUMENT_PICKERS = List.of(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT);
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public MapStandIn map;
    public final WebEngine web = new WebEngine();
    final PrintStream out;
    int toasts;

    public Device(PrintStream out) {
        this.out = out;
        biometrics(false);
    }

    /** The sensor: none, or one enrolled (with a device credential beside it). */
    public static void biometrics(boolean enrolled) {
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(enrolled);
        sensor.setAuthenticatorType(enrolled ? BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL : 0);
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs what is due on the UI thread and waits for the app's requests, until all is quiet. */
    public void settle() {
        // The loop ends after three quiet rounds in a row or after 400 rounds. Work still pending
        // when the round limit is hit is left undone, which a real device would not do.
        for (int quiet = 0, round = 0; quiet < 3 && round < 400; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = activity != null && activity.apiClient != null && calls(activity.apiClient.httpClient.dispatcher()) > 0
                    || Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("trip-csv-export"));
            if (activity != null && activity.screenReady && activity.googleMap == null && activity.findViewById(R.id.map_container) != null) {
                map = new MapStandIn();
                activity.onMapReady(map.map);
                busy = true;
            }
            if (activity != null && web.step(activity.webPanel)) busy = true;
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet = 0;
            } else {
                quiet++;
            }
            try {
                Thread.sleep(busy ? 10 : 3);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static int calls(Dispatcher dispatcher) {
        return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount();
    }

    /** Lets time pass on the UI thread's clock (pollers, replay), then settles. */
    public void waitFor(long millis) {
        // Unlike a real clock, time moves in 500 ms jumps with settling between them, so replies
        // land at step boundaries and not at their own moments.
        for (long step = 0; step < millis; step += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, millis - step)));
            settle();
        }
        settle();
    }

    public View view(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View found = id == 0 ? null : activity.findViewById(id);
        return found != null ? found : byText(activity.getWindow().getDecorView(), name);
    }

    static View byText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One command; false once the session should end. */
    public boolean run(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 3);
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "" -> {
                return true;
            }
            case "type" -> ((EditText) require(arg)).setText(rest);
            // performClick fires the click listener without any touch event. It does so even on a
            // disabled view, where a real touch would do nothing.
            case "tap" -> require(line.trim().substring(4).trim()).performClick();
            case "pick" -> {
                View view = require(arg);
                int index = Integer.parseInt(rest);
                if (view instanceof AdapterView) {
                    ((AdapterView<?>) view).setSelection(index);
                } else {
                    ((ViewGroup) view).getChildAt(index).performClick();
                }
            }
            case "seek" -> {
                SeekBar bar = (SeekBar) require(arg);
                // A real drag is replaced here by calling the listener directly: start, one
                // progress change marked as from the user, then stop.
                shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
                bar.setProgress(Integer.parseInt(rest));
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            }
            case "done" -> ((EditText) require(arg)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            case "back" -> activity.getOnBackPressedDispatcher().onBackPressed();
            case "stop" -> controller.pause().stop();
            case "start" -> controller.restart().resume();
            case "launch" -> launch();
            case "rotate" -> {
                boolean land = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
                controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
            }
            case "date" -> {
                DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
                String[] parts = arg.split("-");
                dialog.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            }
            case "file", "cancel-file" -> {
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                // Results that were started but are not document pickers are consumed and skipped
                // on the way to the picker.
                while (request != null && !DOCUMENT_PICKERS.contains(request.intent.getAction())) {
                    request = shadowOf(activity).getNextStartedActivityForResult();
                }
                if (request == null) {
                    out.println("(aucun sélecteur de document ouvert)");
                } else if (words[0].equals("cancel-file")) {
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
                } else {
                    File file = new File(line.trim().substring(5).trim()).getAbsoluteFile();
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    out.println("(sélecteur: " + request.intent.getAction() + " → " + file + ")");
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                }
            }
            case "enrol" -> biometrics(true);
            case "prompt" -> {
                if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
                    out.println("(aucune invite biométrique ouverte)");
                } else if (arg.equals("success")) {
                    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                } else if (arg.equals("failure")) {
                    ShadowBiometricPrompt.failCurrentSessionOnce();
                } else {
                    ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(rest), "erreur " + rest);
                }
            }
            case "link" -> web.link(arg);
            case "popup" -> web.popup(arg);
            case "upload" -> web.upload();
            case "wait" -> waitFor(arg.isEmpty() ? 0 : Long.parseLong(arg));
            case "show" -> {
            }
            case "quit" -> {
                return false;
            }
            default -> out.println("(commande inconnue: " + words[0] + ")");
        }
        settle();
        out.println(screen());
        return true;
    }

    View require(String name) {
        View view = view(name);
        if (view == null) throw new IllegalArgumentException("aucune vue « " + name + " » à l'écran");
        return view;
    }

    /** The visible texts with their view id names, new toasts, an open dialog, the map, the web panel. */
    public String screen() {
        boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        StringBuilder text = new StringBuilder(land ? "──── écran (paysage) ────\n" : "──── écran ────\n");
        if (activity.isFinishing()) return text.append("(application fermée; « launch » la rouvre)").toString();
        dump(activity.getWindow().getDecorView(), "", text);
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            text.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text")).append('\n');
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) text.append("autre application: ").append(started.getData()).append('\n');
            if (DOCUMENT_PICKERS.contains(started.getAction())) text.append("sélecteur de document ouvert: ").append(started.getAction()).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("dialogue: ").append(shadowOf(dialog).getTitle());
            if (dialog instanceof DatePickerDialog picker) {
                text.append(String.format(" %04d-%02d-%02d", picker.getDatePicker().getYear(), picker.getDatePicker().getMonth() + 1,
                        picker.getDatePicker().getDayOfMonth()));
            }
            text.append('\n');
        }
        if (activity.webPanel != null && web.view != null && web.view.isShown()) {
            text.append("web: ").append(web.history.isEmpty() ? "-" : web.history.get(web.history.size() - 1))
                    .append(" (").append(web.status).append(") « ").append(web.title).append(" »\n");
            if (web.uploaded != null) text.append("web: fichiers envoyés ").append(web.uploaded).append('\n');
        }
        View mapView = activity.findViewById(R.id.map_container);
        if (map != null && activity.googleMap != null && mapView != null && mapView.isShown()) {
            text.append(map.describe()).append('\n');
        }
        return text.toString();
    }

    void dump(View view, String parent, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = parent;
        if (view.getId() != View.NO_ID) {
            try {
                name = activity.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name = parent;
            }
        }
        if (view instanceof EditText edit) {
            text.append(name).append(" = «").append(edit.getText()).append("»")
                    .append(edit.getText().length() == 0 && edit.getHint() != null ? " (" + edit.getHint() + ")" : "")
                    .append(edit.isEnabled() ? "" : " (inactif)").append('\n');
        } else if (view instanceof CompoundButton check) {
            text.append(name).append(": ").append(check.getText()).append(check.isChecked() ? " [x]" : " [ ]").append('\n');
        } else if (view instanceof Button button) {
            text.append('[').append(name).append(": ").append(button.getText()).append(']')
                    .append(button.isEnabled() ? "" : " (inactif)").append('\n');
        } else if (view instanceof TextView label) {
            if (label.getText().length() > 0) text.append(name).append(": ").append(label.getText().toString().replace("\n", " / ")).append('\n');
        } else if (view instanceof Spinner spinner) {
            text.append(name).append(": ").append(spinner.getSelectedItem()).append(" (")
                    .append(spinner.getSelectedItemPosition() + 1).append('/').append(spinner.getCount()).append(")")
                    .append(spinner.isEnabled() ? "" : " (inactif)").append('\n');
        } else if (view instanceof SeekBar bar) {
            text.append(name).append(": ").append(bar.getProgress()).append('/').append(bar.getMax()).append('\n');
        } else if (view instanceof ProgressBar && view.getId() != View.NO_ID) {
            text.append(name).append(": (en cours)\n");
        } else if (view instanceof ImageView || view instanceof android.webkit.WebView) {
            return;
        }
        // The map container holds the real map fragment, which says it has no Play services; the stand-in is printed instead.
        if (view instanceof ViewGroup group && !(view instanceof AdapterView) && view.getId() != R.id.map_container) {
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), name.isEmpty() || view.getId() == View.NO_ID ? name : name + "[" + i + "]", text);
            }
        }
    }

    /** Reads commands until quit or the end of the input, printing the screen after each. */
    public void session(BufferedReader in) throws IOException {
        out.println(screen());
        for (String line; (line = in.readLine()) != null; ) {
            out.println("> " + line);
            try {
                if (!run(line)) return;
            } catch (RuntimeException e) {
                out.println("(erreur: " + e + ")");
            }
        }
    }

    public static BufferedReader stdin() {
        return new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }
}
