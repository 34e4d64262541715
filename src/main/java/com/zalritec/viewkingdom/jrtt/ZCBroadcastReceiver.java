/*
 * On boot, re-arms the notification alarms stored in the "schedules" preferences, which
 * ZCNotificationService.scheduleNotification writes as JSON under the schedule id. Each entry
 * whose time is still ahead gets an RTC_WAKEUP alarm whose PendingIntent starts
 * ZCNotificationService with the same id, msg and call extras. Entries already due are deleted
 * instead.
 */
package com.zalritec.viewkingdom.jrtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Re-registers the stored notification schedules after boot.
 */
public class ZCBroadcastReceiver extends BroadcastReceiver {
   static final String TAG = "ZCBroadcastReceiver";

   public void onReceive(Context context, Intent intent) {

      if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
         Log.d(TAG,"onReceive()");

         SharedPreferences prefs = context.getSharedPreferences("schedules", Context.MODE_PRIVATE);
         Map<String, ?> items = prefs.getAll();
         for (String key : items.keySet()) {
            String value = (String) items.get(key);
            Log.d(TAG,"schedule " + key + ":" + value);
			try {
				JSONObject json = new JSONObject(value);
				long schedTime = json.getLong("Time");
				// A time at or before now would fire at once, so the entry is dropped from the
				// store and never re-armed on later boots.
				if (schedTime <= System.currentTimeMillis()) {
					// 无效日程
					prefs.edit().remove(key).apply();
					continue;
				}
				String msg = json.getString("Message");
				String call = json.getString("Call");
				String sound = json.getString("Sound");
				// Keys are written as ""+id, so they are decimal strings, for example "-5" or
				// "42", which Integer.decode reads back to the same int.
				int id = Integer.decode(key);

				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent i = new Intent(context, ZCNotificationService.class);
				i.putExtra("id", id);
				i.putExtra("msg", msg);
				i.putExtra("call", call);
				// The request code is the schedule id, giving one PendingIntent per id, so cancel
				// then set leaves at most one alarm for each schedule.
				PendingIntent pi = PendingIntent.getService(context, id, i, 0);
				am.cancel(pi);
				am.set(AlarmManager.RTC_WAKEUP, schedTime, pi);

			} catch (JSONException e) {
				Log.e(TAG,"JSONException",e);
			}
		 }
      }
   }
}
