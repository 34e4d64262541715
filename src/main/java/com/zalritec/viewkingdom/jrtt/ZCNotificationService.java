/*
 * Schedules notifications through AlarmManager and posts them when an alarm starts this service.
 * scheduleNotification stores each schedule as JSON in the "schedules" preferences under its id
 * and sets an alarm whose PendingIntent carries id, msg and call; ZCBroadcastReceiver rebuilds
 * those alarms from the same store after boot. Each start command takes the shared wake lock and
 * runs a PostTask, which deletes the stored entry and posts a notification that opens ZCActivity.
 * The task then calls stopSelf with its start id, and onDestroy releases the lock. cancelAll
 * empties the store, cancels the listed alarms and clears shown notifications.
 */
package com.zalritec.viewkingdom.jrtt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZCNotificationService extends Service {
   static final String TAG = "ZCNotificationService";

   /**
    * Carries the context and the launching intent together, because AsyncTask.execute takes only
    * one parameter type.
    */
   private class Params {
      public final Context context;
      public final Intent intent;

      Params(Context context, Intent intent) {
         this.context = context;
         this.intent = intent;
      }
   }

   private class PostTask extends AsyncTask<Params, Void, Void> {
      private final int startId;

      PostTask(int startId) {
         this.startId = startId;
      }

      @Override
      protected Void doInBackground(Params... params) {
         Context context = params[0].context;
         Intent intent = params[0].intent;
         // Without an id extra, the default value serves both as the preference key removed below
         // and as the notification id.
         int id = intent.getIntExtra("id", 0xd00d);
         String msg = intent.getStringExtra("msg");
         String call = intent.getStringExtra("call");
         SharedPreferences prefs = getSharedPreferences("schedules", Context.MODE_PRIVATE);
         // The entry is removed before posting, so a reboot after this point cannot re-arm a
         // schedule that has already fired.
         prefs.edit().remove(""+id).apply();

         Log.d(TAG,"PostTask.doInBackground() id " + id);

         post(context, msg,id);
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         // The service stops, and onDestroy releases the wake lock taken in handleIntent, only
         // when this task belongs to the latest start command, so no later task runs without it.
         stopSelf(startId);
      }
   }

   private PowerManager.WakeLock mWakeLock;

   /**
    * One wake lock, not reference counted, is held from the first start command until onDestroy
    * releases it, however many start commands come before.
    */
   private void handleIntent(Intent intent, int startId) {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

      /*
      wakeLock is specified as PARTIAL_WAKE_LOCK, which keeps the CPU running while
      the notification is posted. It is released in onDestroy once PostTask has
      finished and stopped the service.
      */

      if (mWakeLock == null) {
         mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
         mWakeLock.setReferenceCounted(false);
      }
      // acquire has no timeout here; only the release in onDestroy ends it.
      mWakeLock.acquire();

      // Create parameter for PostTask with service instance
      // access and intent which launched service
      Params params = new Params(this, intent);

      // Post the notification in the background
      new PostTask(startId).execute(params);
   }

   /**
    * Notification.Builder.build exists from API 16 (Jelly Bean); earlier devices use the older
    * getNotification.
    */
   private static Notification getNotification(Notification.Builder nb) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         return nb.build();
      } else {
         return nb.getNotification();
      }
   }

   private static void post(Context context, String msg, int id) {
      Intent intent = new Intent(context, ZCActivity.class);
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      // Every notification uses request code 0 and an equal intent, so all share one PendingIntent
      // that launches the app's main activity.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

      Resources resources = context.getResources();
      String packageName = context.getPackageName();

      // Icons are looked up by resource name at runtime; getIdentifier returns 0 when no drawable
      // has that name.
      int smallIconID = resources.getIdentifier("notification", "drawable", packageName);
      int largeIconID = resources.getIdentifier("icon", "drawable", packageName);
      Bitmap icon = BitmapFactory.decodeResource(resources,largeIconID);

      Notification.Builder nb = new Notification.Builder(context)
              .setSmallIcon(smallIconID)
              .setLargeIcon(icon)
              .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
              .setContentText(msg)
              .setAutoCancel(true)
              .setContentIntent(pendingIntent);
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Posting with an id that is already showing replaces that notification instead of adding a
      // second one.
      manager.notify(id, getNotification(nb));
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Log.d(TAG, "onStartCommand " + startId);
      handleIntent(intent, startId);
      // START_NOT_STICKY means a killed service is not restarted with a null intent, so
      // handleIntent only ever sees intents from real starts.
      return START_NOT_STICKY;
   }


   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // mWakeLock is set on the first start command, and onDestroy follows a started service's
      // stopSelf.
      mWakeLock.release();
   }

   public static void cancelAll(Context context){
      Log.i(TAG, "cancelAll()");
      SharedPreferences prefs = context.getSharedPreferences("schedules", Context.MODE_PRIVATE);
      // The keys are read before the store is cleared, because they are the only record of which
      // alarm request codes to cancel.
      Map<String, ?> items = prefs.getAll();
      prefs.edit().clear().apply();

      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(context, ZCNotificationService.class);

      for (String key : items.keySet()) {
         Log.d(TAG,"remove schedule " + key);
         // Extras are not part of intent matching, so this bare intent plus the id finds the
         // scheduled PendingIntent; FLAG_NO_CREATE returns null when none exists.
         PendingIntent pi = PendingIntent.getService(context, Integer.decode(key), i, PendingIntent.FLAG_NO_CREATE);
         if (pi != null) {
            am.cancel(pi);
         }
      }
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // This removes every notification the app is showing, not only those posted from schedules.
      manager.cancelAll();
   }

   /**
    * time is a delay in seconds from now; id is both the preference key and the alarm's request
    * code, so reusing an id replaces that schedule.
    */
   public static void scheduleNotification(Context context,int time, String msg, String call, String sound, int id){
      Log.d(TAG,"scheduleNotification id " + id +" after "+ time +" seconds");

      // The 1000L makes the product long: time 90 gives now + 90000 ms, while int arithmetic would
      // overflow for delays beyond about 24.8 days.
      long schedTime = System.currentTimeMillis() + (time*1000L);

      JSONObject json = new JSONObject();
      try{
         json.put("Time",schedTime);
         json.put("Message", msg);
         json.put("Call", call);
         json.put("Sound", sound);
         String value = json.toString();
         SharedPreferences prefs = context.getSharedPreferences("schedules", Context.MODE_PRIVATE);
         prefs.edit().putString(""+id,value).apply();
         Log.d(TAG,"add: " + value);

         AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         Intent i = new Intent(context, ZCNotificationService.class);
         i.putExtra("id", id);
         i.putExtra("msg",msg);
         i.putExtra("call",call);
         PendingIntent pi = PendingIntent.getService(context, id, i, 0);
         // Cancelling first drops any alarm pending for the same id before the new time is set.
         am.cancel(pi);
         am.set(AlarmManager.RTC_WAKEUP,schedTime, pi);

      } catch (JSONException e) {
         Log.e(TAG,"JSONException",e);
      }
   }
}
