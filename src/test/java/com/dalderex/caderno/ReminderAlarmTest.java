package com.dalderex.caderno;

import static com.dalderex.caderno.Screens.click;
import static com.dalderex.caderno.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The alarm's jobs, run through the classes as the manifest and the host join them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    private final long now = System.currentTimeMillis(), due = now - 60_000, later = now + 3_600_000;
    private ServiceController<ReminderAlarmService> service;
    private MediaPlayer player;

    @Before public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // A sound is told apart by where it starts in the resource file.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "at " + offset);
    }
    @After public void tearDown() {
        if (service != null) service.destroy();
    }

    /** Hands reminders (id, at, title, body each) to the store and arms the alarm, as MainActivity does. */
    private void remind(Object... values) throws Exception {
        JSONArray source = new JSONArray();
        for (int index = 0; index < values.length; index += 4) {
            source.put(new JSONObject().put("id", values[index]).put("at", values[index + 1])
                    .put("title", values[index + 2]).put("body", values[index + 3]));
        }
        ReminderAlarmStore.synchronize(context, "ana", source);
        ReminderAlarmReceiver.schedule(context);
    }
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
    /** The system sends the armed alarm, and the host starts the service that it asks for. */
    private void fire() throws Exception {
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle(0);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ReminderAlarmService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(ReminderAlarmService.class, started).create().startCommand(0, 1);
    }
    private Notification notification() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(ReminderAlarmService.NOTIFICATION_ID);
    }
    private void press(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (title.contentEquals(action.title)) action.actionIntent.send();
        }
        idle(0);
    }
    private void accept(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
    }

    @Test public void armsTheEarliestReminder() throws Exception {
        remind("a", later + 60_000, "A", "", "b", later, "B", "");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(later, alarm.triggerAtTime);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.showIntent).getSavedIntent().getComponent().getClassName());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ReminderAlarmReceiver.schedule(context);
        alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNull(alarm.showIntent);
        assertEquals(later, alarm.triggerAtTime);

        remind();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test public void firingRingsThroughTheWindowThenWaitsForTheNextRing() throws Exception {
        remind("a", due, "Prova", "Estudar", "b", due + 1, "Remédio", "", "c", later, "Depois", "");
        fire();
        Notification shown = notification();
        assertEquals("2 pendentes · Prova", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Estudar", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Alarme de 5 min · repete a cada 10 min", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(3, shown.actions.length);
        assertEquals("Concluir Amanhã Horário", shown.actions[0].title + " " + shown.actions[1].title + " " + shown.actions[2].title);
        MediaPlayer ring = player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ring).getState());
        assertTrue(ring.isLooping());
        assertEquals(DataSource.toDataSource(null, context.getResources().openRawResourceFd(R.raw.tone_1).getStartOffset(), 0),
                shadowOf(ring).getDataSource());

        // Five minutes on the window has ended: the ring stops and the reminder stays.
        JSONObject item = ReminderAlarmStore.find(context, "a", due);
        assertEquals(ReminderAlarmStore.REPEAT - ReminderAlarmStore.DURATION, item.optLong("nextAt") - item.optLong("ringUntil"));
        ReminderAlarmStore.advance(context, item.optLong("ringUntil"));
        idle(1_000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        ReminderAlarmStore.advance(context, item.optLong("nextAt") - 1);
        idle(1_000);
        assertEquals(ring, player);
        assertNotNull(notification());

        // Ten minutes after the last one started, it rings again.
        ReminderAlarmStore.advance(context, item.optLong("nextAt"));
        idle(1_000);
        assertNotSame(ring, player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test public void bootArmsTheAlarmAgain() throws Exception {
        remind("a", later, "A", "");
        shadowOf(alarms).getNextScheduledAlarm();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(later, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void concluirAndAmanhaFromTheNotification() throws Exception {
        remind("a", due, "A", "", "b", due, "B", "");
        fire();
        press("Amanhã");
        assertNull(ReminderAlarmStore.find(context, "a", due));
        assertNotNull(ReminderAlarmStore.find(context, "a", ReminderAlarmReceiver.tomorrow(due)));
        assertEquals("B", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        press("Concluir");
        assertNull(ReminderAlarmStore.find(context, "b", due));
        JSONArray actions = ReminderAlarmStore.actions(context, "ana");
        assertEquals("reschedule complete", actions.getJSONObject(0).get("action") + " " + actions.getJSONObject(1).get("action"));
        assertTrue(shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(intent -> ReminderAlarmStore.ACTIONS_CHANGED.equals(intent.getAction())));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }

    @Test public void horarioOpensTheRescheduleScreen() throws Exception {
        remind("a", due, "A", "", "b", due + 1, "B", "");
        fire();
        press("Horário");
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(ReminderRescheduleActivity.class.getName(), opened.getComponent().getClassName());
        ReminderRescheduleActivity screen = Robolectric.buildActivity(ReminderRescheduleActivity.class, opened).setup().get();
        click(screen.getWindow().getDecorView(), "Amanhã, no mesmo horário");
        assertNotNull(ReminderAlarmStore.find(context, "a", ReminderAlarmReceiver.tomorrow(due)));
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(ReminderRescheduleActivity.class,
                ReminderAlarmService.rescheduleIntent(context, ReminderAlarmStore.find(context, "b", due + 1))).setup().get();
        View view = screen.getWindow().getDecorView();
        click(view, "Escolher data");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, 0, 2);
        accept(date);
        click(view, "Salvar novo horário");
        assertTrue(texts(view).contains("Escolha um horário futuro."));
        assertFalse(screen.isFinishing());

        Calendar target = Calendar.getInstance();
        target.add(Calendar.DATE, 2);
        click(view, "Escolher data");
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        accept(date);
        click(view, "Escolher horário");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 15);
        accept(time);
        click(view, "Salvar novo horário");
        target.set(Calendar.HOUR_OF_DAY, 8);
        target.set(Calendar.MINUTE, 15);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        assertNotNull(ReminderAlarmStore.find(context, "b", target.getTimeInMillis()));
        assertTrue(screen.isFinishing());

        ActivityController<ReminderRescheduleActivity> unknown = Robolectric.buildActivity(ReminderRescheduleActivity.class,
                new Intent(context, ReminderRescheduleActivity.class).putExtra("id", "x").putExtra("at", due)).create();
        assertTrue(unknown.get().isFinishing());
        remind("c", due, "C", "");
        screen = Robolectric.buildActivity(ReminderRescheduleActivity.class,
                ReminderAlarmService.rescheduleIntent(context, ReminderAlarmStore.find(context, "c", due))).setup().get();
        click(screen.getWindow().getDecorView(), "Voltar");
        assertTrue(screen.isFinishing());
    }

    @Test public void floatingCard() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        remind("a", due, "Prova", "Estudar", "b", due + 1, "Remédio", "Tomar");
        fire();
        View card = windows().get(0);
        assertTrue(texts(card).contains("Prova"));
        assertTrue(texts(card).contains("Estudar"));
        assertTrue(texts(card).stream().anyMatch(text -> text.matches("Tocando · 0[45]:\\d\\d · limite de 5 minutos")));

        click(card, "Próximo (2)");
        assertTrue(texts(card).contains("Remédio"));
        click(card, "✓ Concluir");
        assertNull(ReminderAlarmStore.find(context, "b", due + 1));
        assertTrue(texts(card).contains("Prova"));
        assertTrue(texts(card).contains("1 pendente"));

        click(card, "Reagendar");
        assertEquals("a", shadowOf(context).getNextStartedActivity().getStringExtra("id"));
        click(card, "Silenciar agora");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, ReminderAlarmStore.find(context, "a", due).optLong("ringUntil"));
        assertTrue(texts(card).stream().anyMatch(text -> text.startsWith("Pendente · próximo alerta às")));

        ShadowSettings.setCanDrawOverlays(false);
        idle(1_000);
        assertTrue(windows().isEmpty());
    }

    @Test public void withoutExactAlarmsTheNotificationIsPlain() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        remind("a", due, "A", "");
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle(0);
        assertEquals("A", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test public void anActionOnAChangedReminderIsRefused() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        remind("a", due, "A", "");
        fire();
        ReminderAlarmStore.synchronize(context, "ana", new JSONArray());
        click(windows().get(0), "✓ Concluir");
        assertEquals("Este lembrete já foi atualizado.", ShadowToast.getTextOfLatestToast());

        press("Concluir");
        assertTrue(ShadowLog.getLogsForTag("ReminderAlarm").stream().anyMatch(log -> log.msg.equals("Ação já atualizada ou indisponível.")));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
