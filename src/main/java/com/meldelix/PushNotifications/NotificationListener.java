/*
 * The callbacks through which NotificationsPlugin reports registration outcomes and notification
 * payloads to its subscribers, such as the Unity bridge.
 */
package com.meldelix.PushNotifications;

public interface NotificationListener {
    void onRegistrationSucceeded(String registration);
    void onRegistrationFailed(String error);
    void onPushNotificationReceived(String message);
    void onPushNotificationClicked(String messageReceived);
}
