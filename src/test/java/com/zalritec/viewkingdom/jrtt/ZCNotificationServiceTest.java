/*
 * Drives ZCNotificationService's static scheduling calls and its service side under Robolectric.
 * Scheduling must leave one JSON entry per id in "schedules" and one RTC_WAKEUP alarm that starts
 * the service. fire replays those alarms into one running service, and the tests then check the
 * posted notifications, the removed entries, the released wake locks, the tap intent and
 * cancelAll.
 */
package com.zalritec.viewkingdom.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ZCNotificationServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences schedules = context.getSharedPreferences("schedules", Context.MODE_PRIVATE);
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void scheduleStoresJsonAndSetsAlarmPerId() throws Exception {
        // before and after bracket the calls, so each trigger time must fall between before plus
        // delay and after plus delay; the delay is in seconds, so 90 becomes 90000 ms.
        long before = System.currentTimeMillis();
        ZCNotificationService.scheduleNotification(context, 90, "first", "onFirst", "bell", 7);
        ZCNotificationService.scheduleNotification(context, 30, "old", "onOld", "bell", 8);
        // Id 8 is scheduled a second time, so this call must replace both its entry and its alarm;
        // three calls therefore leave two of each.
        ZCNotificationService.scheduleNotification(context, 60, "second", "onSecond", "horn", 8);
        long after = System.currentTimeMillis();

        assertEquals(2, schedules.getAll().size());
        JSONObject json = new JSONObject(schedules.getString("8", null));
        assertEquals("second", json.getString("Message"));
        assertEquals("onSecond", json.getString("Call"));
        assertEquals("horn", json.getString("Sound"));

        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, set.size());
        for (ScheduledAlarm alarm : set) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            long delay = intent.getIntExtra("id", 0) == 7 ? 90000 : 60000;
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= after + delay);
            // The stored Time must match the alarm's trigger time, because that saved value is
            // what the boot receiver uses to set the alarm again.
            long stored = new JSONObject(schedules.getString("" + intent.getIntExtra("id", 0), null)).getLong("Time");
            assertEquals(stored, alarm.triggerAtTime);
        }
    }

    @Test
    public void firedAlarmsPostNotificationsRemoveSchedulesAndReleaseWakeLocks() {
        ZCNotificationService.scheduleNotification(context, 60, "crops are ready", "onCrops", "bell", 7);
        ZCNotificationService.scheduleNotification(context, 60, "army is back", "onArmy", "bell", 8);
        List<PowerManager.WakeLock> locks = fire();

        // One wake lock is taken per fired alarm, and each must be released once its work is done.
        assertEquals(2, locks.size());
        for (PowerManager.WakeLock lock : locks) {
            assertFalse(lock.isHeld());
        }
        assertTrue(schedules.getAll().isEmpty());
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("View Kingdom", shadowOf(notification).getContentTitle());
        assertEquals("crops are ready", shadowOf(notification).getContentText());
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("army is back", shadowOf(shadowOf(notifications).getNotification(8)).getContentText());
    }

    @Test
    public void tappingTheNotificationOpensZCActivity() throws Exception {
        ZCNotificationService.scheduleNotification(context, 60, "crops are ready", "onCrops", "bell", 7);
        fire();

        // Sending the content intent records the activity start on the application shadow.
        shadowOf(notifications).getNotification(7).contentIntent.send();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(ZCActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void cancelAllClearsSchedulesAlarmsAndNotifications() {
        ZCNotificationService.scheduleNotification(context, 60, "crops are ready", "onCrops", "bell", 7);
        fire();
        // These are scheduled after id 7 has already fired, so cancelAll must remove a posted
        // notification as well as the pending entries and alarms.
        ZCNotificationService.scheduleNotification(context, 60, "army is back", "onArmy", "bell", 8);
        ZCNotificationService.scheduleNotification(context, 90, "market opens", "onMarket", "bell", 9);

        ZCNotificationService.cancelAll(context);

        assertTrue(schedules.getAll().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Fires each scheduled alarm and starts the service with its intent before it stops, lets PostTask
     * finish, checks that the service stops with the latest start id, then destroys it as Android
     * would; returns the wake locks taken.
     */
    private List<PowerManager.WakeLock> fire() {
        // A single service instance takes every start command, as a running service would under
        // Android.
        ServiceController<ZCNotificationService> service = Robolectric.buildService(ZCNotificationService.class).create();
        List<PowerManager.WakeLock> locks = new ArrayList<>();
        int startId = 0;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            shadowOf(alarms).fireAlarm(alarm);
            // Firing the alarm sends its PendingIntent, which records a service start; that intent
            // is replayed with start ids counting up from 1.
            service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, ++startId);
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            // This is checked right after startCommand, before the background work has run, so the
            // lock must already be held here.
            assertTrue(lock.isHeld());
            locks.add(lock);
        }
        // Tasks on AsyncTask's serial executor run one at a time in order, so once this empty task
        // completes, any work queued there before it has finished.
        FutureTask<Void> afterPostTasks = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterPostTasks);
        try {
            // The ten-second bound turns a hung task into a failure instead of a stalled test.
            afterPostTasks.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Work posted back to the main thread, such as AsyncTask's onPostExecute, runs only when
        // the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The stop id must be the last start id, so the service stops only after the final command
        // has been handled.
        assertEquals(startId, shadowOf(service.get()).getStopSelfId());
        service.destroy();
        return locks;
    }
}
