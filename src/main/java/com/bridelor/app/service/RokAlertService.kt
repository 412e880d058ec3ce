/*
 * Keeps a foreground service connected to the platform's alert stream and turns each new alert
 * into a tray notification. onStartCommand checks the stored device token, then starts one daemon
 * worker. The worker loops through an optional REST catch-up, a blocking SSE read and a capped
 * backoff sleep. Every stop, destroy or credential change bumps sessionGen and disconnects the
 * active connection. Each loop, read and 401 handler checks that counter, so work from an old
 * session ends without touching the new one. Both transports pass alerts to dispatchAlertIfUnseen,
 * which filters replayed backlog and duplicates before notifying and moving the persisted cursor.
 */
package com.bridelor.app.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import com.bridelor.app.data.AlertPrefs
import com.bridelor.app.data.MobileAlert
import com.bridelor.app.notification.AlertNotificationHelper
import foreground.ServiceForegroundCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import launch.ServiceStartCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Listens for live mobile notifications from the platform.
 *
 * Transport: long-lived Server-Sent Events stream on
 * GET /api/mobile/alerts/stream (Authorization: Bearer <device_token>),
 * preceded by a GET /api/mobile/alerts?after_id=... catch-up whenever a
 * cursor has already been stored. Alerts are advanced monotonically by id.
 *
 * Service recovery:
 *  - START_STICKY so the monitor keeps listening in the background.
 *  - Reconnect uses bounded exponential backoff that resets after a stream
 *    ends cleanly.
 *  - ConnectivityManager.NetworkCallback wakes a sleeping retry immediately.
 *  - A 401 clears the auth session, stops the worker, then stopSelf().
 */
class RokAlertService : Service() {

    companion object {
        private const val MAX_SEEN_CACHE = 256
        /**
         * Reconnect delays are indexed by the consecutive-failure count and clamped at the last
         * entry. Failures 0 to 3 wait 2, 4, 8 and 15 seconds, and every later failure waits 30
         * seconds until a clean stream end resets the count.
         */
        private val BACKOFF_STEPS_MS = longArrayOf(2_000, 4_000, 8_000, 15_000, 30_000)

        const val ACTION_START_OR_RELOAD = "com.bridelor.app.action.START_OR_RELOAD"
        const val ACTION_STOP = "com.bridelor.app.action.STOP"
        const val ACTION_STATUS_BROADCAST = "com.bridelor.app.action.SERVICE_STATUS_CHANGED"

        @Volatile
        var isServiceRunning: Boolean = false
            private set

        @Volatile
        var isStreamConnected: Boolean = false
            private set

        /** 0 = no alert dispatched in this process yet (still cached in [AlertPrefs]). */
        @Volatile
        var lastEventEpochSec: Long = 0L
            private set

        /**
         * Returns the in-memory timestamp when it is positive. Otherwise it falls back to the
         * persisted value, caches it in memory if positive, and returns 0 when neither source has
         * one.
         */
        fun getEffectiveLastEventSec(context: Context): Long {
            val mem = lastEventEpochSec
            if (mem > 0L) return mem
            val pref = AlertPrefs.getLastEventEpochSec(context)
            if (pref > 0L) lastEventEpochSec = pref
            return pref
        }

        /**
         * Does nothing without a stored device token. isServiceRunning is set before the start
         * request so status readers see it at once, and it is reset if starting the service
         * throws.
         */
        fun startOrReload(context: Context) {
            val appContext = context.applicationContext
            if (AlertPrefs.getDeviceToken(appContext).isBlank()) return
            AlertNotificationHelper.ensureChannels(appContext)
            try {
                val intent = Intent(appContext, RokAlertService::class.java).apply {
                    action = ACTION_START_OR_RELOAD
                }
                isServiceRunning = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceStartCompat.startForegroundService(appContext, intent)
                } else {
                    @Suppress("DEPRECATION")
                    appContext.startService(intent)
                }
            } catch (ex: Exception) {
                isServiceRunning = false
            }
        }

        /**
         * Clears the status flags immediately rather than waiting for onDestroy, and swallows any
         * failure from stopService.
         */
        fun stop(context: Context) {
            val appContext = context.applicationContext
            isServiceRunning = false
            isStreamConnected = false
            try {
                appContext.stopService(Intent(appContext, RokAlertService::class.java))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Monitor for the backoff sleep. wakeBackoff notifies it so a waiting worker retries at once
     * instead of finishing its delay.
     */
    private val backoffLock = Object()
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallbackRegistered = false
    /**
     * Each worker iteration captures this value. Any bump (stop, destroy or credential change)
     * makes in-flight catch-up, stream reads, backoff sleeps and 401 handling from the older value
     * give up.
     */
    private val sessionGen = AtomicLong(0)
    @Volatile
    private var workerThread: Thread? = null
    @Volatile
    private var workerRunning: Boolean = false
    /**
     * Connection the worker is currently using, kept so abortActiveConnectionAsync can disconnect
     * it from another thread.
     */
    @Volatile
    private var activeConnection: HttpURLConnection? = null
    @Volatile
    private var lastHeartbeatMs: Long = 0L
    /**
     * Base URL and token pair the worker last connected with; onStartCommand compares against it
     * to detect a credential or server change.
     */
    @Volatile
    private var activeSessionSignature: String = ""

    /**
     * Insertion-ordered ids of recently dispatched alerts, shared by the REST and SSE paths and
     * guarded by its own monitor.
     */
    private val seenAlertIds = LinkedHashSet<Long>()

    /**
     * A newly available default network wakes a sleeping backoff, so reconnection does not wait
     * out the remaining delay.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            wakeBackoff()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Merges the persisted last-event time into the companion field only when it is newer, so a
     * value already set in this process is never lowered.
     */
    override fun onCreate() {
        super.onCreate()
        AlertNotificationHelper.ensureChannels(this)
        val cached = AlertPrefs.getLastEventEpochSec(this)
        if (cached > lastEventEpochSec) lastEventEpochSec = cached
        registerNetworkWatcher()
    }

    /**
     * Same teardown as stopServiceCleanly, without stopSelf and with unregistering the network
     * callback. The generation bump and disconnect release a worker blocked in a read, and
     * wakeBackoff releases one sleeping in backoff.
     */
    override fun onDestroy() {
        workerRunning = false
        isServiceRunning = false
        isStreamConnected = false
        sessionGen.incrementAndGet()
        unregisterNetworkWatcher()
        abortActiveConnectionAsync()
        wakeBackoff()
        notifyStatusChanged()
        super.onDestroy()
    }

    /**
     * startForeground runs first on every command, including stop and blank-token commands,
     * because a service launched with startForegroundService must enter the foreground promptly.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundSafely(isStreamConnected)
        val action = intent?.action
        if (action == ACTION_STOP) {
            stopServiceCleanly()
            return START_NOT_STICKY
        }

        val deviceToken = AlertPrefs.getDeviceToken(this)
        if (deviceToken.isBlank()) {
            stopServiceCleanly()
            return START_NOT_STICKY
        }

        isServiceRunning = true
        notifyStatusChanged()

        // A changed URL or token while a worker exists bumps the generation and drops the
        // connection. The worker then abandons the old session and reconnects with the new values
        // and a fresh backoff. The comparison is skipped until the worker has recorded its first
        // signature.
        val signature = "${AlertPrefs.getApiBaseUrl(this)}|$deviceToken"
        if (activeSessionSignature.isNotEmpty() && activeSessionSignature != signature) {
            sessionGen.incrementAndGet()
            abortActiveConnectionAsync()
        }
        // ensureWorkerStarted does nothing when a worker is alive; wakeBackoff then cuts short any
        // pending retry delay so a reload takes effect immediately.
        ensureWorkerStarted()
        wakeBackoff()
        return START_STICKY
    }

    /**
     * Registers at most once per instance and keeps the manager so unregisterNetworkWatcher can
     * use it.
     */
    private fun registerNetworkWatcher() {
        if (networkCallbackRegistered) return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            connectivityManager = cm
            cm.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        } catch (ex: Exception) {
            // Non-fatal: backoff loop still recovers.
        }
    }

    private fun unregisterNetworkWatcher() {
        if (!networkCallbackRegistered) return
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        } finally {
            // Cleared in finally even if unregistering throws, so a later registration is not
            // blocked.
            networkCallbackRegistered = false
        }
    }

    /**
     * Called from lifecycle methods and the network callback. notifyAll must run while holding
     * backoffLock, as Object.wait and notify require.
     */
    private fun wakeBackoff() {
        synchronized(backoffLock) {
            backoffLock.notifyAll()
        }
    }

    /**
     * Failures are swallowed so a refused foreground start does not crash the command. On Android
     * 14 and later the call is delegated to ServiceForegroundCompat.
     */
    private fun startForegroundSafely(connected: Boolean) {
        try {
            val notification =
                AlertNotificationHelper.buildMonitorNotification(
                    context = this,
                    connected = connected
                )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceForegroundCompat.startForeground(
                    this,
                    notification
                )
            } else {
                startForeground(
                    AlertNotificationHelper.MONITOR_NOTIFICATION_ID,
                    notification
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Runs from the main thread or from the worker itself (blank token, 401). Flags and generation
     * change before the connection is aborted and the sleeper woken, so both see the stop
     * condition when they resume.
     */
    private fun stopServiceCleanly() {
        workerRunning = false
        isServiceRunning = false
        isStreamConnected = false
        sessionGen.incrementAndGet()
        abortActiveConnectionAsync()
        wakeBackoff()
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        notifyStatusChanged()
        stopSelf()
    }

    private fun notifyStatusChanged() {
        try {
            // The explicit package keeps the status broadcast inside this app.
            sendBroadcast(Intent(ACTION_STATUS_BROADCAST).setPackage(packageName))
        } catch (_: Exception) {
        }
    }

    private fun ensureWorkerStarted() {
        val t = workerThread
        // Creates a new worker only when none is marked running and alive. If the thread died,
        // workerRunning may still be true, and the isAlive check lets a later command replace it.
        if (workerRunning && t != null && t.isAlive) return
        workerRunning = true
        val thread = Thread({
            runAlertLoop()
        }, "rok-alert-sse-worker")
        thread.isDaemon = true
        workerThread = thread
        thread.start()
    }

    private fun runAlertLoop() {
        var failures = 0

        // A worker that a later start has replaced leaves at its next pass, so only one stream is
        // kept open.
        while (workerRunning && workerThread === Thread.currentThread()) {
            // Token and base URL are re-read on every iteration, so values changed between
            // attempts take effect on the next connect.
            val deviceToken = AlertPrefs.getDeviceToken(this)
            if (deviceToken.isBlank()) {
                stopServiceCleanly()
                return
            }

            val baseUrl = AlertPrefs.getApiBaseUrl(this)
            activeSessionSignature = "$baseUrl|$deviceToken"
            val loopGen = sessionGen.get()
            var streamSucceeded = false

            try {
                // Cheap REST catch-up for missed alerts (optional but harmless).
                val lastId = AlertPrefs.getLastSeenAlertId(this)
                if (lastId > 0L && workerRunning && sessionGen.get() == loopGen) {
                    val result = performRestCatchUp(baseUrl, deviceToken, lastId, loopGen)
                    // -1 means a 401 already cleared the session and stopped the service. Other
                    // results go unused because the stream call re-reads the cursor that catch-up
                    // persisted.
                    if (result == -1L) return
                }

                if (workerRunning && sessionGen.get() == loopGen) {
                    streamSucceeded = connectAndReadSseStream(baseUrl, deviceToken, lastId = AlertPrefs.getLastSeenAlertId(this), generation = loopGen)
                }
            } catch (_: Exception) {
                // Fall through to backoff + retry.
            } finally {
                // Clears the flag and broadcasts only when the stream had reached the connected
                // state, so failed connects send no status broadcasts.
                if (isStreamConnected) {
                    isStreamConnected = false
                    notifyStatusChanged()
                }
            }

            // Stop on disable; restart with a fresh backoff on session swap.
            if (!workerRunning) return
            if (sessionGen.get() != loopGen) {
                failures = 0
                continue
            }

            // Catches a token cleared elsewhere while the stream ran, which neither workerRunning
            // nor the generation would reveal.
            if (AlertPrefs.getDeviceToken(this).isBlank()) {
                stopServiceCleanly()
                return
            }

            AlertNotificationHelper.updateMonitorNotification(this, connected = false)

            // A stream that ended without an exception restarts from the shortest delay, so even a
            // clean end waits 2 seconds before reconnecting.
            if (streamSucceeded) {
                failures = 0
            }

            // Example: the first failure waits 2 seconds and raises the count to 1. The fourth
            // waits 15 seconds and raises it to 4; after that every wait is 30 seconds and the
            // count stays at 4.
            val backoff = BACKOFF_STEPS_MS[failures.coerceIn(0, BACKOFF_STEPS_MS.size - 1)]
            if (failures < BACKOFF_STEPS_MS.size - 1) failures++
            sleepWithInterruptibleBackoff(backoff, loopGen)
        }
    }

    private fun connectAndReadSseStream(
        baseUrl: String,
        token: String,
        lastId: Long,
        generation: Long
    ): Boolean {
        // The cursor goes out as the after_id parameter and, when positive, as the SSE
        // Last-Event-ID header. replayPending is true only without a stored cursor, which lets a
        // hello event set the replay ceiling.
        val streamUrl = URL("$baseUrl/api/mobile/alerts/stream?after_id=$lastId")
        // Without a stored cursor, backlog up to the hello high watermark is not replayed.
        val replayPending = lastId == 0L
        var lastSeen = lastId
        var latestId = 0L

        val connection = (streamUrl.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            // If no line at all, heartbeat comments included, arrives for 65 seconds, readLine
            // throws. That ends the stream through runAlertLoop's catch and backoff.
            readTimeout = 65_000
            useCaches = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Connection", "keep-alive")
            setRequestProperty("User-Agent", "BrideLorAndroid/1.0.0")
            if (lastId > 0L) {
                setRequestProperty("Last-Event-ID", lastId.toString())
            }
        }

        try {
            // Published before the blocking responseCode call, so an abort from another thread can
            // also cut off a hanging connect.
            activeConnection = connection
            val code = connection.responseCode
            when {
                code == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    handleUnauthorized(generation)
                    return false
                }
                // Any non-2xx status other than 401 is thrown, so runAlertLoop treats it as a
                // failure and backs off.
                code !in 200..299 -> throw IOException("SSE stream returned HTTP $code")
            }

            lastHeartbeatMs = SystemClock.elapsedRealtime()
            isStreamConnected = true
            AlertNotificationHelper.updateMonitorNotification(this, connected = true)
            notifyStatusChanged()

            // Field lines accumulate into the current event, and a blank line dispatches it.
            // Example: 'event: alert', 'id: 42', 'data: {"id":42}' and then an empty line give
            // handleSseEvent with name alert, id 42 and that JSON.
            val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
            val dataBuffer = ArrayList<String>(4)
            var currentEvent = ""
            var currentId = ""

            reader.use { buffered ->
                while (workerRunning && sessionGen.get() == generation) {
                    val line = buffered.readLine() ?: break
                    lastHeartbeatMs = SystemClock.elapsedRealtime()

                    if (line.isEmpty()) {
                        // Events with no data lines are dropped. Name and id are reset either way,
                        // so fields never leak into the next event.
                        if (dataBuffer.isNotEmpty()) {
                            val payload = dataBuffer.joinToString("\n").trim()
                            // The callback writes the updated cursor and hello watermark back into
                            // these locals, and later events on the same connection see them.
                            handleSseEvent(currentEvent, currentId, payload, replayPending, lastSeen, latestId) { seen, latest ->
                                lastSeen = seen
                                latestId = latest
                            }
                        }
                        dataBuffer.clear()
                        currentEvent = ""
                        currentId = ""
                        continue
                    }

                    if (line.startsWith(":")) {
                        // Heartbeat / keep-alive comment — liveness only.
                        continue
                    }
                    when {
                        line.startsWith("event:") ->
                            currentEvent = line.substring(6).trim()
                        line.startsWith("id:") ->
                            currentId = line.substring(3).trim()
                        line.startsWith("data:") -> {
                            var data = line.substring(5)
                            // Only one leading space is stripped from a data value. Lines with
                            // other fields, such as retry:, fall through the when and are ignored.
                            if (data.startsWith(" ")) data = data.substring(1)
                            dataBuffer.add(data)
                        }
                    }
                }
            }
            // Reached when the server closes the stream or the loop condition fails. runAlertLoop
            // treats this as a clean end and resets backoff.
            return true
        } finally {
            // Cleared only if no other connection has replaced it. The connection is disconnected
            // whether the read ended normally or threw.
            if (activeConnection == connection) activeConnection = null
            try {
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    private fun handleSseEvent(
        eventName: String,
        eventId: String,
        data: String,
        replayPending: Boolean,
        currentLastSeen: Long,
        currentLatest: Long,
        applyState: (Long, Long) -> Unit
    ) {
        // Payloads that are not JSON objects are ignored. The cursor and watermark are local
        // copies reported back through applyState.
        if (!data.trim().startsWith("{")) return
        val json = try {
            JSONObject(data)
        } catch (_: Exception) {
            return
        }

        var lastSeen = currentLastSeen
        var latest = currentLatest

        when {
            // Example: with no stored cursor and hello latest_id 500, the cursor is saved as 500
            // and the watermark set to 500. Backlog alerts up to 500 are then suppressed and 501
            // is notified. With a stored cursor, hello changes nothing.
            eventName == "hello" -> {
                val latestId = json.optLong("latest_id", 0L)
                // On a first-ever pairing, never replay history into the tray.
                if (currentLastSeen == 0L && latestId > 0L) {
                    AlertPrefs.setLastSeenAlertId(this, latestId)
                    lastSeen = latestId
                    latest = lastSeen
                }
                applyState(lastSeen, latest)
            }
            // An event named alert always qualifies. An unnamed or message event qualifies only
            // with an id plus a title or body, since && binds tighter than ||.
            eventName == "alert" || (eventName.isEmpty() || eventName == "message") && json.has("id") && (json.has("title") || json.has("body")) -> {
                // A missing or non-numeric SSE id becomes 0. A null result from
                // MobileAlert.fromJson drops the event.
                val eventSequence = eventId.toLongOrNull() ?: 0L
                val alert = MobileAlert.fromJson(json, eventSequence) ?: return
                // Only suppress history replay when a hello cursor established
                // the high watermark — never suppress an alert just because we
                // had no prior persisted cursor on this process.
                val replayCeiling = if (replayPending && latest > 0L) latest else 0L
                dispatchAlertIfUnseen(alert, replayCeiling)
                // The cursor only moves forward on this path; an alert with a lower id leaves
                // lastSeen unchanged.
                if (alert.id > lastSeen) {
                    lastSeen = alert.id
                    AlertPrefs.setLastSeenAlertId(this, lastSeen)
                }
                applyState(lastSeen, latest)
            }
        }
    }

    /**
     * Lightweight non-streaming GET for catch-up only. Returns the highest
     * observed alert id (afterId when nothing newer arrived, the request
     * failed or a 401 came from an older session), or -1 when a 401 cleared the session.
     */
    private fun performRestCatchUp(baseUrl: String, token: String, afterId: Long, generation: Long): Long {
        // A failure while building the connection returns afterId before anything is published to
        // activeConnection.
        val connection = try {
            (URL("$baseUrl/api/mobile/alerts?after_id=$afterId&limit=30").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
                useCaches = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "BrideLorAndroid/1.0.0")
            }
        } catch (_: Exception) {
            return afterId
        }

        try {
            activeConnection = connection
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return if (handleUnauthorized(generation)) -1L else afterId
            }
            // Non-2xx statuses other than 401, unreadable bodies and empty bodies all leave the
            // result at afterId.
            if (code !in 200..299) return afterId

            val alerts = ArrayList<MobileAlert>()
            val text = try {
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                    .use { it.readText() }.trim()
            } catch (_: Exception) {
                return afterId
            }
            if (text.isEmpty()) return afterId

            try {
                when {
                    // Accepts a bare JSON array, or an object holding the list under alerts, items
                    // or data, tried in that order. Non-object entries and ones fromJson rejects
                    // are skipped.
                    text.startsWith("[") -> {
                        val arr = JSONArray(text)
                        for (i in 0 until arr.length()) {
                            val obj = arr.optJSONObject(i) ?: continue
                            MobileAlert.fromJson(obj)?.let { alerts.add(it) }
                        }
                    }
                    text.startsWith("{") -> {
                        val root = JSONObject(text)
                        val arr = root.optJSONArray("alerts")
                            ?: root.optJSONArray("items")
                            ?: root.optJSONArray("data")
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val obj = arr.optJSONObject(i) ?: continue
                                MobileAlert.fromJson(obj)?.let { alerts.add(it) }
                            }
                        }
                    }
                }
                // Sorting by id posts notifications in id order and lets maxId climb step by step
                // if delivery stops partway.
                if (alerts.size > 1) alerts.sortBy { it.id }
            } catch (_: Exception) {
                return afterId
            }

            // Mark delivered progressively and best-effort so a tray failure
            // mid-batch cannot strand the cursor at afterId.
            var maxId = afterId
            try {
                // Example: with afterId 100, alerts 103 and 101 become 101 then 103. Both are
                // dispatched with ceiling 100 and the cursor is saved as 103. A stop or session
                // change mid-batch breaks out with the highest id reached.
                for (alert in alerts) {
                    if (!workerRunning || sessionGen.get() != generation) break
                    if (alert.id > afterId) dispatchAlertIfUnseen(alert, afterId)
                    if (alert.id > maxId) maxId = alert.id
                }
                if (maxId > afterId) {
                    AlertPrefs.setLastSeenAlertId(this, maxId)
                }
            } catch (_: Exception) {
                // Partial delivery: report whatever cursor we reached.
                return maxId
            }
            return maxId
        } catch (_: Exception) {
            return afterId
        } finally {
            if (activeConnection == connection) activeConnection = null
            try {
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    private fun dispatchAlertIfUnseen(alert: MobileAlert, replayCeilingId: Long) {
        // Common sink for REST and SSE alerts; ids of 0 or below are ignored.
        if (alert.id <= 0L) return
        // Alerts at or below the replay ceiling belong to backlog that is
        // already covered and must not post notifications.
        if (replayCeilingId > 0L && alert.id <= replayCeilingId) return

        // De-duplicate SSE-vs-REST races.
        synchronized(seenAlertIds) {
            if (seenAlertIds.contains(alert.id)) return
            // At 256 entries, the oldest inserted id is evicted before adding, because
            // LinkedHashSet iterates in insertion order.
            if (seenAlertIds.size >= MAX_SEEN_CACHE) {
                val iterator = seenAlertIds.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    iterator.remove()
                }
            }
            seenAlertIds.add(alert.id)
        }

        // The check-and-insert above ran under one lock, so an id arriving from both paths gets
        // this far once. The event time (in seconds) and, when the id is higher, the cursor are then
        // stored before the notification is shown, so the cursor never moves back.
        acquireBriefAlertWakeLock()
        val now = System.currentTimeMillis() / 1000L
        lastEventEpochSec = now
        AlertPrefs.setLastEventEpochSec(this, now)
        if (alert.id > AlertPrefs.getLastSeenAlertId(this)) AlertPrefs.setLastSeenAlertId(this, alert.id)

        AlertNotificationHelper.showAlertNotification(this, alert)
        notifyStatusChanged()
    }

    private fun acquireBriefAlertWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrideLor:AlertDelivery")
            // The wake lock is not reference-counted and has a 3-second timeout, so the timeout
            // releases it without an explicit release call.
            wl.setReferenceCounted(false)
            wl.acquire(3_000L)
        } catch (_: Exception) {
        }
    }

    private fun handleUnauthorized(generation: Long): Boolean {
        // A 401 from an older generation is ignored, so it cannot clear credentials a newer
        // session installed. Returns whether this one cleared the session.
        if (sessionGen.get() != generation) return false
        AlertPrefs.clearAuthSession(this)
        stopServiceCleanly()
        return true
    }

    private fun sleepWithInterruptibleBackoff(ms: Long, generation: Long) {
        if (!workerRunning || sessionGen.get() != generation) return
        synchronized(backoffLock) {
            // Rechecked inside the lock because wakeBackoff notifies under the same lock. A stop
            // that finished before the lock was taken is seen here instead of being slept through.
            // An interrupt ends the wait and the interrupt flag is restored.
            if (!workerRunning || sessionGen.get() != generation) return
            try {
                backoffLock.wait(ms)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Takes and clears the connection, then disconnects it on a daemon thread so main-thread
     * callers do not do the close themselves. Closing it makes the worker's blocked read fail, and
     * the loop then rechecks its generation.
     */
    private fun abortActiveConnectionAsync() {
        val connection = activeConnection ?: return
        activeConnection = null
        val closer = Thread {
            try {
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
        closer.isDaemon = true
        closer.start()
    }
}
