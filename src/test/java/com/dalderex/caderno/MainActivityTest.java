package com.dalderex.caderno;

import static com.dalderex.caderno.Screens.click;
import static com.dalderex.caderno.Screens.find;
import static com.dalderex.caderno.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
    private View view;

    @Before public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        view = screen.setup().get().getWindow().getDecorView();
    }

    /** Saves a reminder at the chosen time, tomorrow's date if later is set. */
    private void save(String account, String title, boolean later) {
        find(view, "Conta").setText(account);
        find(view, "Título").setText(title);
        if (later) {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            click(view, "Escolher data");
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        click(view, "Salvar lembrete");
    }
    private JSONArray items() {
        return ReminderAlarmStore.snapshot(context).optJSONArray("items");
    }

    @Test public void savingHandsTheRemindersToTheAlarm() {
        save("ana", "Prova", false);
        save("ana", "Remédio", true);
        assertEquals(2, items().length());
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(ReminderAlarmService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertTrue(texts(view).stream().anyMatch(text -> text.startsWith("Remédio · ")));
    }

    @Test public void anEmptyAccountKeepsNoReminders() {
        save("", "Prova", false);
        assertEquals(0, items().length());
        assertNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test public void switchingAccountsKeepsOnlyThatAccountsReminders() {
        save("ana", "Prova", true);
        save("bia", "Remédio", true);
        assertEquals("bia", ReminderAlarmStore.snapshot(context).optString("uid"));
        assertEquals(1, items().length());
        assertEquals("Remédio", items().optJSONObject(0).optString("title"));
        save("ana", "Conta", true);
        assertEquals(2, items().length());
        assertEquals("Prova", items().optJSONObject(0).optString("title"));
    }

    @Test public void actionsQueuedOnTheAlarmAreTakenBack() throws Exception {
        save("ana", "Prova", true);
        save("ana", "Remédio", true);
        JSONObject done = items().getJSONObject(0), moved = items().getJSONObject(1);
        long target = moved.getLong("at") + 3_600_000;
        // While the screen is resumed the broadcast brings the action in; while it is paused, onResume does.
        ReminderAlarmStore.action(context, done.getString("id"), done.getLong("at"), "complete", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ReminderAlarmStore.actions(context, "ana").length());
        screen.pause();
        ReminderAlarmStore.action(context, moved.getString("id"), moved.getLong("at"), "reschedule", target);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ReminderAlarmStore.actions(context, "ana").length());
        screen.resume();
        assertEquals(0, ReminderAlarmStore.actions(context, "ana").length());
        JSONArray kept = new JSONArray(context.getSharedPreferences("MainActivity", 0).getString("ana", ""));
        assertEquals(1, kept.length());
        assertEquals(moved.getString("id"), kept.getJSONObject(0).getString("id"));
        assertEquals(target, kept.getJSONObject(0).getLong("at"));
        assertTrue(texts(view).stream().noneMatch(text -> text.startsWith("Prova · ")));
    }
}
