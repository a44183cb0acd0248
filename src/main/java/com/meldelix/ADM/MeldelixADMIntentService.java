package com.meldelix.ADM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used by the ADM platform to notify your application about certain
 * ADM registration events. It is also used to receive a new message from the
 * server.
 * All messages sent using the Amazon Device Messaging service are received here.
 *
 */
public class MeldelixADMIntentService extends ADMMessageHandlerBase {

	private static final String TAG = "MeldelixADMIntentService";
	
	private NotificationManager mNotificationManager = null;
	private JSONObject json = null;
	/**
	 * Set from the application context on each call to showPushnotification. Being public and
	 * static, it outlives the service instance.
	 */
	public static Context currentContext = null;
    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    public static final String BUNDLE_KEY_PAYLOAD = "payload";
    
	public MeldelixADMIntentService() {
	    super(MeldelixADMIntentService.class.getName());
	    
	}

    /**
     * This method is called when you call the register() API. When your account
     * has an error that doesn't allow your application to register, the onRegistrationError
     * method will be invoked.
     *
     * @param newRegistrationId The unique identifier assigned to your application
     *                          and device.
     */
    @Override
    protected void onRegistered(final String newRegistrationId)
    {
        Log.d(TAG, "onRegistered received RegistrationId: " + newRegistrationId );
        // The id goes to the game side through MeldelixADMManager, which tags it with the callback
        // key saved when registration began.
        MeldelixADMManager.sendRegistrationId(newRegistrationId);
	}
    
    /**
     * This method is called when you call the register() API. When your account
     * has an error that doesn't allow your application to register, the onRegistrationError
     * method will be invoked.
     *
     * @param error provides an ADM error code.
     */
    @Override
    protected void onRegistrationError(final String error) 
    {
        Log.d(TAG, "onRegistrationError :" + error );
        // Errors take the same path as ids and carry the same stored callback key.
        MeldelixADMManager.sendRegistrationError(error);
    }
    
    /**
     * This method is called when you call the unregister() API.
     *
     * @param id accompanies the reference as to why the ADM service
     *           has been disabled on the device.
     */
    @Override
    protected void onUnregistered(final String id) 
    {
        Log.d(TAG, "ADM onUnregistered :" + id );
        // do nothing
    }
    
    /**
     * This method is called every time a new message is available from your
     * developer messaging cloud account. It delivers the contents of the message
     * that has been sent from your developer account.
     *
     * @param intent contains the message id and message metadata for the message
     */
    @Override
    protected void onMessage(final Intent intent) 
    {
        Log.i(TAG, "onMessage received a message");
        Bundle extras = intent.getExtras();
        Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));
        if (!extras.isEmpty())
        {
            Log.i(TAG, "Received: " + extras.toString() );

            // While the main activity is visible, no notification is posted and the message is not
            // delivered any other way.
            if (MeldelixUnityActivity.isActivelyVisible() )
                Log.i(TAG, "Suppressing push notification becasue main activity is running");
            else
                showPushnotification(extras);
        }
    }

    /**
     * Posts a system notification from the "payload" extra, which must hold a JSON string with an
     * optional "title" and an "android" object carrying "alert". Returns without notifying when
     * the extra or the application context is missing.
     */
    private void showPushnotification(Bundle extras)
    {
        currentContext = getApplicationContext();
	    if (!extras.containsKey(BUNDLE_KEY_PAYLOAD) || currentContext==null)
	    {
	        if (currentContext == null)
	            Log.e(TAG, "CurrentContext cannot be null inside the zyngagcmintentservice");
	        else if(!extras.containsKey(BUNDLE_KEY_PAYLOAD))
	            Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
	        
	        return;
	    }
	    	    
	    mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Log.i(TAG, "PN bundle contains payload");
        String pnPayloadString = extras.getString(BUNDLE_KEY_PAYLOAD);
        
        // Extract JSON object from the String 
        json = null;
        try{
            json = new JSONObject(pnPayloadString);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if(json!=null)
        {
            Log.i(TAG, "Payload JSON successfully parsed");
            // Get the 'android' specific payload
            JSONObject androidPayload = null;
            try {
                 // A missing or non-object "android" entry leaves androidPayload null. In that
                 // case no notification is shown at all.
                 androidPayload = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The title comes from the payload "title" first, then the app's pushNotifTitle string
            // resource, then the built-in default. Any exception falls back to the default.
            CharSequence title = "MAFIA WARS";
            try{
                if(json.has(PAYLOAD_JSON_KEY_TITLE))
                    title = json.getString(PAYLOAD_JSON_KEY_TITLE);    
                else
                {
                    Resources res = currentContext.getResources();
                    int resId = res.getIdentifier("pushNotifTitle", "string", currentContext.getPackageName());
                    // getIdentifier returns 0 when no such resource exists.
                    if(resId!=0)
                        title = res.getString(resId);
                    else
                        title = "MAFIA WARS";
                }    
            }catch(Exception e)
            {
                e.printStackTrace();
                title = "MAFIA WARS";
            }
            
            //Extract Android payload
            if(androidPayload!=null)
            {
                Log.i(TAG, "Android part of the payload JSON successfully parsed");
                // optString yields an empty string when "alert" is absent, so a notification is
                // still posted with empty text.
                CharSequence message = androidPayload.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
                int smallIconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
                Log.i(TAG, "SmallIconId: "+smallIconId);

                Intent notificationIntent = new Intent(this, MeldelixUnityActivity.class);
                // The whole extras bundle is passed as text under "gcm" so the opened activity can
                // read the push contents.
                notificationIntent.putExtra("gcm", extras.toString());
                // The current time truncated to int gives each notification its own id, so new
                // ones do not replace old ones, and its own PendingIntent, so a tap delivers its
                // own contents. Two posted in the same millisecond would share an id.
                int id = (int)System.currentTimeMillis();
                PendingIntent pendingIntent = PendingIntent.getActivity(currentContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                               
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(smallIconId).setDefaults(Notification.DEFAULT_SOUND).
                        setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true).setContentText(message).addAction(smallIconId, title,pendingIntent);
               
                mBuilder.setContentIntent(pendingIntent);
                mNotificationManager.notify(id, mBuilder.build());
            }
        }
	}
  
    @Override
    public void onCreate() 
    {
        super.onCreate();        
    } 
  
    
    /**
     * Broadcast receiver that receives messages from the Amazon
     * Device Messaging framework.
     */
    static public class MeldelixADMBroadcastReceiver extends ADMMessageReceiver {
        public MeldelixADMBroadcastReceiver()
        {

        	// Routes intents received from the ADM framework to MeldelixADMIntentService.
        	super(MeldelixADMIntentService.class);
        	Log.d(TAG, "MeldelixADMBroadcastReceiver called");
        }
 
    }
}
