/*
 * Each time insets are dispatched, sets all four system-bar insets as the view's padding,
 * replacing what it had.
 */
package app.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Keeps the content clear of the system bars, which it is drawn behind, by padding it. */
public final class SystemBarInsetsListener implements OnApplyWindowInsetsListener {
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Returning CONSUMED keeps child views from padding themselves again.
        return WindowInsetsCompat.CONSUMED;
    }
}
