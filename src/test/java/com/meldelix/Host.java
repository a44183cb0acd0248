package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's part in tests: what Unity received, and running the services Android was asked to start. */
public final class Host {
    private Host() {
    }

    /** Messages Unity received for "gameObject.method", in order. */
    public static List<String> unity(String target) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(target + " ")) {
                messages.add(item.msg.substring(target.length() + 1));
            }
        }
        return messages;
    }

    /** The notifications shown on the device. */
    public static List<Notification> shown() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A broadcast to the app: a manifest receiver starts a service, which handles it. */
    public static Service deliver(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage("com.meldelix"));
        return runNextService();
    }

    /** Runs the next service started, as Android would: an IntentService handles the intent. */
    @SuppressWarnings("unchecked")
    public static Service runNextService() throws Exception {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls, intent).create().get();
        if (service instanceof IntentService) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }
}
