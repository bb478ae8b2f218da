package com.dalderex.caderno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's rules that the alarm's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmStoreTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis(), at = now - 60_000;

    private static JSONObject reminder(String id, long at) throws Exception {
        return new JSONObject().put("id", id).put("at", at);
    }
    private JSONArray items() {
        return ReminderAlarmStore.snapshot(context).optJSONArray("items");
    }

    @Test public void synchronizeDropsBadEntries() throws Exception {
        ReminderAlarmStore.synchronize(context, "ana", new JSONArray().put(reminder("", at)).put(reminder("x".repeat(181), at))
                .put(reminder("a/b", at)).put(reminder("old", 946_684_799_999L)).put(reminder("far", 4_102_444_800_001L))
                .put(reminder("ok", at)));
        assertEquals(1, items().length());
        assertEquals("ok", items().getJSONObject(0).getString("id"));
    }

    @Test public void synchronizeBoundsWhatItKeeps() throws Exception {
        JSONArray source = new JSONArray().put(reminder("a", at).put("title", "t".repeat(141)).put("body", "b".repeat(601))
                .put("soundId", "Toque!"));
        for (int index = 1; index <= 1_000; index++) source.put(reminder("r" + index, at));
        ReminderAlarmStore.synchronize(context, "ana", source);
        JSONObject first = items().getJSONObject(0);
        assertEquals(1_000, items().length());
        assertEquals(140, first.getString("title").length());
        assertEquals(600, first.getString("body").length());
        assertEquals("tone_1", first.getString("soundId"));
    }

    @Test public void synchronizeAppliesActionsTheSourceDoesNotReflectYet() throws Exception {
        JSONArray source = new JSONArray().put(reminder("done", at)).put(reminder("moved", at));
        ReminderAlarmStore.synchronize(context, "ana", source);
        ReminderAlarmStore.action(context, "done", at, "complete", 0);
        ReminderAlarmStore.action(context, "moved", at, "reschedule", now + 60_000);
        ReminderAlarmStore.action(context, "moved", now + 60_000, "reschedule", now + 120_000);
        ReminderAlarmStore.synchronize(context, "ana", source);
        assertEquals(1, items().length());
        assertEquals(now + 120_000, items().getJSONObject(0).getLong("at"));
    }

    @Test public void ringProgressCarriesOverOnlyForTheSameTime() throws Exception {
        ReminderAlarmStore.synchronize(context, "ana", new JSONArray().put(reminder("a", at)).put(reminder("b", at)));
        ReminderAlarmStore.advance(context, now);
        ReminderAlarmStore.synchronize(context, "ana", new JSONArray().put(reminder("a", at)).put(reminder("b", at - 1)));
        assertEquals(now + ReminderAlarmStore.DURATION, items().getJSONObject(0).getLong("ringUntil"));
        assertEquals(now + ReminderAlarmStore.REPEAT, items().getJSONObject(0).getLong("nextAt"));
        assertEquals(0, items().getJSONObject(1).getLong("ringUntil"));
        assertEquals(at - 1, items().getJSONObject(1).getLong("nextAt"));
    }

    @Test public void advanceStartsARingWindowAndResetsAnEndedOne() throws Exception {
        ReminderAlarmStore.synchronize(context, "ana", new JSONArray().put(reminder("a", at)).put(reminder("later", now + 1)));
        JSONObject item = ReminderAlarmStore.advance(context, now).optJSONArray("items").getJSONObject(0);
        assertEquals(now + 300_000, item.getLong("ringUntil"));
        assertEquals(now + 600_000, item.getLong("nextAt"));
        assertEquals(0, items().getJSONObject(1).getLong("ringUntil"));
        item = ReminderAlarmStore.advance(context, now + 300_000).optJSONArray("items").getJSONObject(0);
        assertEquals(0, item.getLong("ringUntil"));
        assertEquals(now + 600_000, item.getLong("nextAt"));
    }

    @Test public void nextWakeIsNeverSoonerThanHalfASecond() throws Exception {
        JSONObject state = new JSONObject().put("items", new JSONArray().put(reminder("a", now + 60_000)).put(reminder("b", at)));
        assertEquals(now + 500, ReminderAlarmStore.nextWake(state, now));
        assertEquals(now + 60_000, ReminderAlarmStore.nextWake(state.put("items", new JSONArray().put(reminder("a", now + 60_000))), now));
        assertEquals(0, ReminderAlarmStore.nextWake(new JSONObject(), now));
    }

    @Test public void actionRejectsWhatItCannotApply() throws Exception {
        ReminderAlarmStore.synchronize(context, "ana", new JSONArray().put(reminder("a", at)));
        assertEquals("Este lembrete já foi atualizado.", assertThrows(IllegalArgumentException.class,
                () -> ReminderAlarmStore.action(context, "a", at + 1, "complete", 0)).getMessage());
        assertEquals("Ação inválida.", assertThrows(IllegalArgumentException.class,
                () -> ReminderAlarmStore.action(context, "a", at, "delete", 0)).getMessage());
        assertEquals("Escolha um horário futuro.", assertThrows(IllegalArgumentException.class,
                () -> ReminderAlarmStore.action(context, "a", at, "reschedule", now - 1)).getMessage());
        assertEquals(1, items().length());
        assertEquals(0, ReminderAlarmStore.actions(context, "ana").length());
    }

    @Test public void acknowledgeKeepsOtherAccountsActions() throws Exception {
        ReminderAlarmStore.synchronize(context, "ana", new JSONArray().put(reminder("a", at)).put(reminder("b", at)));
        ReminderAlarmStore.action(context, "a", at, "complete", 0);
        ReminderAlarmStore.action(context, "b", at, "complete", 0);
        ReminderAlarmStore.synchronize(context, "bia", new JSONArray().put(reminder("c", at)));
        ReminderAlarmStore.action(context, "c", at, "complete", 0);
        String first = ReminderAlarmStore.actions(context, "ana").getJSONObject(0).getString("id");
        ReminderAlarmStore.acknowledge(context, "ana", new JSONArray().put(first));
        assertEquals(1, ReminderAlarmStore.actions(context, "ana").length());
        assertEquals("b", ReminderAlarmStore.actions(context, "ana").getJSONObject(0).getString("reminderId"));
        assertEquals(1, ReminderAlarmStore.actions(context, "bia").length());
        // An id of another account's action is not removed either.
        ReminderAlarmStore.acknowledge(context, "ana",
                new JSONArray().put(ReminderAlarmStore.actions(context, "bia").getJSONObject(0).getString("id")));
        assertEquals(1, ReminderAlarmStore.actions(context, "bia").length());
    }
}
