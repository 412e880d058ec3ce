/*
 * Below API 26: only the status bar has a light flag to clear; the navigation bar has none.
 */
package compat;

import android.view.View;
import android.view.Window;

public final class LegacyBarsController extends BarsController {
    final Window window;

    public LegacyBarsController(Window window) {
        this.window = window;
    }

    @Override
    public void applyDarkStatusBars() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void applyDarkNavigationBars() {
    }
}
