package com.bridelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.findViewById(AppResources.id.webView);
        System.out.println("URL " + shadowOf(w).getLastLoadedUrl() + " UA " + w.getSettings().getUserAgentString());
    }
}
