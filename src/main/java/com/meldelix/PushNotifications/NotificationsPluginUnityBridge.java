/*
 * Static entry points for Unity that forward registration requests and launch checks to the
 * NotificationsPlugin singleton. A nested listener relays every plugin callback to the Unity
 * object NativeNotificationListener, using a fixed method name for each event. The listener is
 * attached in the static initializer, so it is in place before the body of any static method here
 * runs, including the first register or checkIfAppStartedByNotification call.
 */
package com.meldelix.PushNotifications;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public final class NotificationsPluginUnityBridge {
    private static final String TAG = NotificationsPluginUnityBridge.class.getSimpleName();
    private static final NotificationsPlugin NOTIFICATIONS_PLUGIN = NotificationsPlugin.getInstance();
    private static boolean unityLoaded;

    static {
        // Runs once per load of this class, adding exactly one Unity listener to the shared
        // plugin.
        NOTIFICATIONS_PLUGIN.addNotificationListener(new NotificationsPluginUnityListener());
    }

    /**
     * Maps each callback to a Unity method: RegistrationSucceeded, RegistrationFailed,
     * HandlePushNotification and AppStartedByPushNotification.
     */
    private static final class NotificationsPluginUnityListener implements NotificationListener {
        private static final String TAG = NotificationsPluginUnityListener.class.getSimpleName();

        @Override
        public void onRegistrationSucceeded(String registration) {
            sendUnityMessage("RegistrationSucceeded", registration);
        }

        @Override
        public void onRegistrationFailed(String error) {
            sendUnityMessage("RegistrationFailed", error);
        }

        @Override
        public void onPushNotificationReceived(String message) {
            sendUnityMessage("HandlePushNotification", message);
        }

        @Override
        public void onPushNotificationClicked(String messageReceived) {
            sendUnityMessage("AppStartedByPushNotification", messageReceived);
        }
    }

    public static void checkIfAppStartedByNotification() {
        NOTIFICATIONS_PLUGIN.checkIfAppStartedByNotification();
    }

    public static void register(Context context, String pushNotificationService) {
        // Suits ADM, which takes no sender ID. With "GCM", a null sender ID makes the plugin skip
        // registration without notifying anyone.
        register(context, null, pushNotificationService);
    }

    public static void register(Context context, String senderId, String pushNotificationService) {
        NOTIFICATIONS_PLUGIN.register(context, senderId, pushNotificationService);
    }

    private static void sendUnityMessage(String methodName, String message) {
        // The payload string is passed to Unity unchanged.
        UnityPlayer.UnitySendMessage("NativeNotificationListener", methodName, message);
    }
}
