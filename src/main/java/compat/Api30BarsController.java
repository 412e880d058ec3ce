/*
 * API 30 and above: clears the light-bar appearances through the window's insets controller.
 */
package compat;

import android.view.Window;
import android.view.WindowInsetsController;

public final class Api30BarsController extends BarsController {
    final Window window;

    public Api30BarsController(Window window) {
        this.window = window;
    }

    @Override
    public void applyDarkStatusBars() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Override
    public void applyDarkNavigationBars() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
