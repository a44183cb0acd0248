/*
 * Provides reflection helpers for running configured startup code and two environment checks.
 * invokeConfigsHelper looks up a string-array resource by name, type and package (by default the
 * context's own package) and hands its entries to invokeConfigs. invokeConfigs loads each named
 * class with the context's class loader and calls the named static method, either with no
 * arguments or with the context as its only argument. isClass and isKindle are separate checks.
 */
package com.meldelix.MeldelixUnityActivity;

import android.content.ContextWrapper;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class MeldelixUnityUtils
{
  public static boolean isClass(Object context, String classPath)
  {
    try {
      // Passing false for initialize checks that the class exists without running its static
      // initializers; only ClassNotFoundException is caught.
      Class.forName(classPath, false, context.getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
    }
    return false;
  }

  public static boolean isKindle()
  {
    // Exact, case-sensitive match against the device manufacturer string.
    return Build.MANUFACTURER.equals("Amazon");
  }

  public static void invokeConfigsHelper(ContextWrapper contextWrapper, String arrayName, String arrayType)
  {
    invokeConfigsHelper(contextWrapper, arrayName, arrayType, contextWrapper.getPackageName());
  }

  public static void invokeConfigsHelper(ContextWrapper contextWrapper, String arrayName, String arrayType, String packageName)
  {
    // getIdentifier returns 0 when no such resource exists, so a missing list means nothing runs.
    int configsId = contextWrapper.getApplicationContext().getResources().getIdentifier(arrayName, arrayType, packageName);
    if (configsId != 0) {
      String[] configs = contextWrapper.getApplicationContext().getResources().getStringArray(configsId);

      invokeConfigs(contextWrapper, configs);
    }
  }

  // Each config entry has the form "className:staticMethod[:paramClassName]"
  public static void invokeConfigs(Object context, String[] configs)
  {
	for (String config : configs) {
      // Example: "com.x.Init:setup:android.content.Context" splits into class, method and
      // parameter class; an entry with no colon is skipped, and parts after the third are ignored.
      String[] className_method_paramClassName_use = config.split(":");
      if (className_method_paramClassName_use.length > 1) {
        try {
          // Passing true for initialize runs the target class's static initializer before its
          // method is looked up.
          Class cls = Class.forName(className_method_paramClassName_use[0], true, context.getClass().getClassLoader());
          Method m = null;
          if (className_method_paramClassName_use.length > 2) {
            Class paramClass = Class.forName(className_method_paramClassName_use[2], false, context.getClass().getClassLoader());
            // getDeclaredMethod finds only methods declared in that class with this exact
            // parameter type; invoke receives a null target, so the method must be static.
            m = cls.getDeclaredMethod(className_method_paramClassName_use[1], new Class[] { paramClass });
            if (paramClass.isAssignableFrom(context.getClass())) {
              m.invoke(null, new Object[] { context });
            }
            else
              Log.e(context.getClass().getName(), "param " + paramClass.getName() + " isn't assignable from " + context.getClass().getName());
          }
          else {
            m = cls.getDeclaredMethod(className_method_paramClassName_use[1], new Class[0]);
            m.invoke(null, new Object[0]);
          }
          Log.d(context.getClass().getName(), cls.getName() + ":" + m.getName());
        } catch (Exception e) {
          String msg = e.getMessage();
          if (msg == null) {
            msg = "no-message";
          }
          Log.e(context.getClass().getName(), msg);
          e.printStackTrace();
        }
      }
    }
  }
}
