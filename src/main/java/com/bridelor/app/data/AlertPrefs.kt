/*
 * The app's stored session and settings in one SharedPreferences file: the device token and user,
 * the alert cursor and last event time, the one-time permission prompt flag and the base URL. The
 * base URL is the web app's origin as well as the API's; it defaults to DEFAULT_BASE_URL and is
 * read from the "api_base_url" setting, which no code path writes. Trusted hosts are the default's
 * host and the configured base URL's host.
 */
package com.bridelor.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Locale

object AlertPrefs {
    const val DEFAULT_BASE_URL = "https://alerthub.example"
    private const val DEFAULT_HOST = "alerthub.example"
    const val PREFS_NAME = "bridelor_prefs"
    const val KEY_API_BASE_URL = "api_base_url"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_USERNAME = "username"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_LAST_SEEN_ALERT_ID = "last_seen_alert_id"
    private const val KEY_LAST_EVENT_EPOCH_SEC = "last_event_epoch_sec"
    private const val KEY_PROMPTED_NOTIF_PERM = "prompted_notification_perm_once"

    /** Scheme and host of the configured base URL, kept from the last getApiBaseUrl read. */
    @Volatile
    private var configuredBase: Uri = Uri.parse(DEFAULT_BASE_URL)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getDeviceToken(context: Context): String = prefs(context).getString(KEY_DEVICE_TOKEN, null) ?: ""

    fun getUsername(context: Context): String = prefs(context).getString(KEY_USERNAME, null) ?: ""

    /** Returns true once the session is written to storage. */
    fun saveAuthSession(context: Context, token: String, username: String?, userId: String?): Boolean =
        prefs(context).edit()
            .putString(KEY_DEVICE_TOKEN, token)
            .putString(KEY_USERNAME, username ?: "")
            .putString(KEY_USER_ID, userId ?: "")
            .commit()

    /** Forgets the user and the alert cursor, so the next pairing starts from the stream's hello. */
    fun clearAuthSession(context: Context) {
        prefs(context).edit()
            .remove(KEY_DEVICE_TOKEN)
            .remove(KEY_USERNAME)
            .remove(KEY_USER_ID)
            .remove(KEY_LAST_SEEN_ALERT_ID)
            .commit()
    }

    fun getApiBaseUrl(context: Context): String {
        val configured = prefs(context).getString(KEY_API_BASE_URL, null)?.trim()?.trimEnd('/')
        val base = if (configured.isNullOrEmpty()) DEFAULT_BASE_URL else configured
        configuredBase = Uri.parse(base)
        return base
    }

    fun getLastSeenAlertId(context: Context): Long = prefs(context).getLong(KEY_LAST_SEEN_ALERT_ID, 0L)

    fun setLastSeenAlertId(context: Context, id: Long) {
        prefs(context).edit().putLong(KEY_LAST_SEEN_ALERT_ID, id).apply()
    }

    fun getLastEventEpochSec(context: Context): Long = prefs(context).getLong(KEY_LAST_EVENT_EPOCH_SEC, 0L)

    fun setLastEventEpochSec(context: Context, epochSec: Long) {
        prefs(context).edit().putLong(KEY_LAST_EVENT_EPOCH_SEC, epochSec).apply()
    }

    fun hasPromptedNotificationPermOnce(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PROMPTED_NOTIF_PERM, false)

    fun markPromptedNotificationPermOnce(context: Context) {
        prefs(context).edit().putBoolean(KEY_PROMPTED_NOTIF_PERM, true).apply()
    }

    /** Takes a lowercased host. */
    fun isTrustedRokHost(host: String): Boolean =
        host == DEFAULT_HOST || host == configuredBase.host?.lowercase(Locale.ROOT)

    /** An https URL on a trusted host, or a URL with the configured base URL's own scheme and host. */
    fun isTrustedRokOrigin(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url.trim())
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return isTrustedRokHost(host) &&
            (scheme == "https" || (scheme == configuredBase.scheme && host == configuredBase.host?.lowercase(Locale.ROOT)))
    }

    /**
     * An in-app path that the base URL followed by it keeps on the same origin: one leading "/",
     * no backslash and no control characters; anything else gives null.
     */
    fun sanitizeTargetPath(raw: String?): String? {
        val path = raw?.trim() ?: return null
        if (!path.startsWith("/") || path.startsWith("//")) return null
        if (path.any { it == '\\' || it.isISOControl() }) return null
        return path
    }
}
