/*
 * API 26 to 29: clears the light-bar flags of the decor view's system UI visibility.
 */
package compat;

import android.view.View;
import android.view.Window;

public final class Api26BarsController extends BarsController {
    final Window window;

    public Api26BarsController(Window window) {
        this.window = window;
    }

    @Override
    public void applyDarkStatusBars() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void applyDarkNavigationBars() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
