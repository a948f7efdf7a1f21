package pt.xd.xdmapi.notification

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager

import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R

/**
 * Manages system notification permissions.
 *
 * - System Notifications: Control via Android system permissions (Android 13+)
 *
 * This class provides methods to:
 * - Check if notifications can be shown
 * - Request system notification permission (Android 13+)
 * - Open the app notification settings
 */
class NotificationPermissionManager {

    companion object {
        /**
         * The activity receives this code in onRequestPermissionsResult and must match it there.
         */
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001

        /**
         * Checks if system notifications can be shown: notifications are enabled for the app
         * and the system permission is granted.
         *
         * @param context The application context
         * @return true if system notifications can be shown
         */
        fun canShowSystemNotification(context: Context): Boolean {
            val notificationManager = NotificationManagerCompat.from(context)
            // Both checks are needed: the user can turn off the app's notifications even when the
            // runtime permission is granted.
            return notificationManager.areNotificationsEnabled() && 
                   isSystemNotificationPermissionGranted(context)
        }

        /**
         * Checks if system notification permission is granted.
         * On Android 13+ (API 33), checks POST_NOTIFICATIONS permission.
         * On older versions, notifications are enabled by default.
         *
         * @param context The application context
         * @return true if system permission is granted
         */
        fun isSystemNotificationPermissionGranted(context: Context): Boolean {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Before Android 13, system notifications are enabled by default
                return true
            }

            // Android 13+ requires explicit permission
            return ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Requests system notification permission.
         * If a rationale should be shown, displays it once and remembers that it was shown;
         * otherwise shows the system permission dialog.
         *
         * @param activity The activity context for requesting permission
         * @param rationaleDialogDisplay Lambda to display a rationale to the user
         */
        fun requestSystemNotificationPermission(activity: Activity, rationaleDialogDisplay: () -> Unit) {
            try {
                // If permission is already granted, do nothing
                if (isSystemNotificationPermissionGranted(activity)) {
                    return
                }

                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
                // Once this flag is set, this method never asks again. Later changes must go
                // through openAppNotificationSettings.
                val rationalePermission : Boolean = sharedPreferences.getBoolean("rationale_system_notification_permission", false)
                if (rationalePermission) {
                    // We've already rationalized the permission before
                    return
                }

                // Check whether a rationale for the POST_NOTIFICATIONS permission should be shown
                val notificationPermissionRationaleRequired = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                )

                // This branch makes no permission request. Any follow-up request is left to the
                // rationale lambda.
                if (notificationPermissionRationaleRequired) {
                    // Show a rationale as to why we want to present notifications, to inform the user about it
                    rationaleDialogDisplay()

                    // Store that we've already informed the user of the system notification rationale permission
                    sharedPreferences.edit {
                        // edit{} uses apply by default, so the write to disk is asynchronous.
                        putBoolean("rationale_system_notification_permission", true)
                    }
                } else {
                    // The user hasn't been informed yet, so we ask for permission
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        NOTIFICATION_PERMISSION_REQUEST_CODE
                    )
                }
            } catch (e: Exception) {
                AppLogger.logError(R.string.notification_permission_error, throwable = e)
            }
        }

        /**
         * Opens the app's system notification settings where user can manually
         * enable/disable notifications.
         *
         * @param activity The activity context
         */
        fun openAppNotificationSettings(activity: Activity) {
            try {
                val intent = Intent().apply {
                    // If no activity handles this action, startActivity throws and the catch opens
                    // the app details page instead.
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Fallback to general app settings if notification settings not available
                val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                // This call sits outside any try, so a failure here reaches the caller.
                activity.startActivity(fallbackIntent)
                AppLogger.logWarning(R.string.notification_settings_fallback_warning, throwable = e)
            }
        }
    }
}
