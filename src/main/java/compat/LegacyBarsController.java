/*
 * Below API 26: clears the status bar's light flag on the decor view; the navigation bar has none.
 */
package compat;

import android.view.View;
import android.view.Window;

public class LegacyBarsController extends BarsController {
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
