/*
 * API 34 and above: enters the foreground with the monitor notification's id and the service type
 * the manifest declares.
 */
package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.bridelor.app.notification.AlertNotificationHelper;

public final class ServiceForegroundCompat {
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(AlertNotificationHelper.MONITOR_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
