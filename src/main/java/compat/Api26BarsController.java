/*
 * API 26 to 29: as below API 26, and the navigation bar's light flag is cleared too.
 */
package compat;

import android.view.View;
import android.view.Window;

public final class Api26BarsController extends LegacyBarsController {
    public Api26BarsController(Window window) {
        super(window);
    }

    @Override
    public void applyDarkNavigationBars() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
