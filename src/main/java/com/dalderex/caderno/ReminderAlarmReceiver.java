/*
 * Keeps one pending broadcast alarm armed for the next wake time the store computes, and handles
 * it when it fires or when a notification action arrives. schedule reads a store snapshot and
 * compares the wake time and exact-alarm permission with static copies of what it last armed,
 * re-arming only on a change. onReceive applies complete, tomorrow and mute through the store,
 * asks the service to refresh, then calls schedule so the next wake is set.
 */
package com.dalderex.caderno;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class ReminderAlarmReceiver extends BroadcastReceiver {
  static final String FIRE = "com.dalderex.caderno.REMINDER_FIRE";
  /**
   * Last armed wake time and mode; static, so a new process starts at 0 and the first schedule
   * call re-arms.
   */
  private static long scheduledAt;
  private static boolean scheduledExact;

  static boolean exactAllowed(Context context) {
    // Below API 31 exact alarms need no permission check.
    return Build.VERSION.SDK_INT < 31
        || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
  }

  static synchronized void schedule(Context context) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    PendingIntent pending = PendingIntent.getBroadcast(
        context,
        7001,
        new Intent(context, ReminderAlarmReceiver.class).setAction(FIRE),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    long wake = ReminderAlarmStore.nextWake(ReminderAlarmStore.snapshot(context), System.currentTimeMillis());
    boolean exact = exactAllowed(context);
    // Unchanged time and mode means the alarm is already armed; a wake of 0 always falls through
    // so any old alarm gets cancelled.
    if (wake != 0 && scheduledAt == wake && scheduledExact == exact) return;
    manager.cancel(pending);
    scheduledAt = wake;
    scheduledExact = exact;
    if (wake == 0) return;
    PendingIntent open = PendingIntent.getActivity(
        context,
        7003,
        new Intent(context, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    if (exact) {
      manager.setAlarmClock(new AlarmManager.AlarmClockInfo(wake, open), pending);
    } else {
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wake, pending);
    }
  }

  /**
   * Uses today plus one day with the hour and minute of at, not at's own date. For example, at
   * 08:30 on any day, called Tuesday at 22:00, gives Wednesday 08:30:00.000.
   */
  static long tomorrow(long at) {
    Calendar next = Calendar.getInstance();
    Calendar source = Calendar.getInstance();
    source.setTimeInMillis(at);
    next.add(Calendar.DATE, 1);
    next.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
    next.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    return next.getTimeInMillis();
  }

  @Override public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) return;
    // A fired alarm or a system broadcast clears the remembered time so the schedule call below
    // cannot skip re-arming.
    if (FIRE.equals(action) || action.startsWith("android.")) scheduledAt = 0;
    if (action.equals("complete") || action.equals("tomorrow") || action.equals("mute")) {
      long at = intent.getLongExtra("at", 0);
      try {
        // The tomorrow button is stored as a reschedule to the computed time; complete and mute
        // pass 0.
        ReminderAlarmStore.action(
            context,
            intent.getStringExtra("id"),
            at,
            action.equals("tomorrow") ? "reschedule" : action,
            action.equals("tomorrow") ? tomorrow(at) : 0
        );
      } catch (Exception ignored) {
        // A failed action is only logged; refresh and schedule still run.
        Log.w("ReminderAlarm", "Ação já atualizada ou indisponível.");
      }
    }
    if (FIRE.equals(action) || action.equals("complete") || action.equals("tomorrow") || action.equals("mute")) {
      ReminderAlarmService.refresh(context);
    }
    schedule(context);
  }
}
