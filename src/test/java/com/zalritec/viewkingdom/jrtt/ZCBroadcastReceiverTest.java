/*
 * Seeds the "schedules" preferences with JSON entries keyed by id and checks the receiver's
 * response. A boot broadcast must set an RTC_WAKEUP alarm again for each entry still in the future
 * and delete each entry whose time has passed. Any other action must leave both the entries and
 * the alarms untouched.
 */
package com.zalritec.viewkingdom.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ZCBroadcastReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences schedules = context.getSharedPreferences("schedules", Context.MODE_PRIVATE);
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * Writes an entry in the same shape the service stores: Time in epoch milliseconds plus
     * Message, Call and Sound, under the id as a string key. commit writes it synchronously, so
     * the receiver sees it at once.
     */
    private void store(int id, long time) {
        schedules.edit().putString("" + id, "{\"Time\":" + time + ",\"Message\":\"msg " + id
                + "\",\"Call\":\"call " + id + "\",\"Sound\":\"bell\"}").commit();
    }

    @Test
    public void bootSetsFutureAlarmsAgainAndDropsPastSchedules() {
        long future = System.currentTimeMillis() + 60000;
        store(7, future);
        store(8, System.currentTimeMillis() - 1000);

        // The broadcast is delivered on the main looper, so it only reaches the receiver once the
        // looper is idled.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(schedules.contains("7"));
        assertFalse(schedules.contains("8"));
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).type);
        // The trigger time must equal the stored Time exactly, so the alarm is set again for the
        // saved moment and not after a fresh delay.
        assertEquals(future, set.get(0).triggerAtTime);
        Intent intent = shadowOf(set.get(0).operation).getSavedIntent();
        assertEquals(ZCNotificationService.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("id", 0));
        assertEquals("msg 7", intent.getStringExtra("msg"));
        assertEquals("call 7", intent.getStringExtra("call"));
    }

    @Test
    public void otherActionsDoNothing() {
        store(8, System.currentTimeMillis() - 1000);

        // onReceive is called directly, so the action check inside it is exercised whatever
        // actions the receiver is registered for.
        new ZCBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));

        assertTrue(schedules.contains("8"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
