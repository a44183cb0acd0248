/*
 * Checks that the keyboard language helper returns the current input method subtype's locale, or
 * an empty string while none is set. It also checks that a started listener sends each input
 * method change to Unity as a callback JSON with the ID, locale and an empty error, until it is
 * stopped.
 */
package com.meldelix.mars;

import static com.meldelix.Host.idle;
import static com.meldelix.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarsInputLanguageTest {

    @Test
    public void keyboardChangesReachUnityUntilStopped() {
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        assertEquals("", MarsInputLanguage.GetInputLanguage(activity));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setCurrentInputMethodSubtype(new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale("fr_FR").build());
        assertEquals("fr_FR", MarsInputLanguage.GetInputLanguage(activity));

        MarsInputLanguage.StartListeningKeyboardChange(activity, "cb1");
        // idle() after each broadcast lets it be handled before the next step. Only the broadcast
        // sent while listening yields a message, so the list holds exactly one.
        activity.sendBroadcast(new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
        idle();
        MarsInputLanguage.StopListeningKeyboardChange(activity);
        activity.sendBroadcast(new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
        idle();

        assertEquals(Collections.singletonList("{\"callbackId\":\"cb1\",\"data\":\"fr_FR\",\"error\":\"\"}"),
                unity("PluginCallbackBridge.InvokeCallback"));
    }
}
