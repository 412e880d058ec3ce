package com.bridelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bridelor.app.data.AlertPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertPrefsTest {
    private final AlertPrefs prefs = AlertPrefs.INSTANCE;

    @Test
    public void trustedOriginsAreHttpsOnTheDefaultHostOrTheConfiguredBaseItself() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("https://alerthub.example", prefs.getApiBaseUrl(app));
        assertTrue(prefs.isTrustedRokOrigin("https://alerthub.example/feed?x=1"));
        assertTrue(prefs.isTrustedRokOrigin("HTTPS://AlertHub.Example"));
        for (String url : new String[]{null, "", "http://alerthub.example/", "https://alerthub.example.evil.test/",
                "https://evil.test/?u=https://alerthub.example", "javascript:alert(1)", "http://127.0.0.1:8080/"}) {
            assertFalse(url, prefs.isTrustedRokOrigin(url));
        }

        app.getSharedPreferences(AlertPrefs.PREFS_NAME, 0).edit().putString(AlertPrefs.KEY_API_BASE_URL, " http://127.0.0.1:8080/ ").commit();
        assertEquals("http://127.0.0.1:8080", prefs.getApiBaseUrl(app));
        assertTrue(prefs.isTrustedRokOrigin("http://127.0.0.1:8080/alerts/1"));
        assertTrue(prefs.isTrustedRokHost("127.0.0.1"));
        assertTrue(prefs.isTrustedRokOrigin("https://alerthub.example/"));
        assertFalse(prefs.isTrustedRokOrigin("http://alerthub.example/"));
    }

    @Test
    public void targetPathsMustStayOnTheBaseOrigin() {
        assertEquals("/alerts/5?tab=map#top", prefs.sanitizeTargetPath(" /alerts/5?tab=map#top "));
        assertEquals("/", prefs.sanitizeTargetPath("/"));
        for (String raw : new String[]{null, "", "alerts/5", "//evil.example/x", "https://evil.example/", "/\\evil.example",
                "/a\nb", "/a\u0000", "javascript:alert(1)"}) {
            assertNull(raw, prefs.sanitizeTargetPath(raw));
        }
    }
}
