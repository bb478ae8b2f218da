/*
 * Keeps the device's copy of a user's reminders, and the actions taken on them, as one JSON
 * document in private shared preferences. Every method that reaches the preferences runs under the
 * class lock. synchronize rebuilds the item list from a server array and replays pending complete
 * and reschedule records, so local actions survive until acknowledge removes them. advance drives
 * the ringing cycle for items whose time has passed, while due and nextWake read a snapshot to
 * decide what rings now and when to wake next. action applies a mute, complete or reschedule to
 * one item, records it and broadcasts ACTIONS_CHANGED.
 */
package com.dalderex.caderno;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderAlarmStore {
    /**
     * Each ring lasts five minutes, and a new ring starts every ten minutes while an item stays
     * due; both values are in milliseconds.
     */
    static final long DURATION = 5L * 60L * 1_000L, REPEAT = 10L * 60L * 1_000L;
    static final String ACTIONS_CHANGED = "com.dalderex.caderno.REMINDER_ACTIONS_CHANGED";

    /**
     * Missing or unparsable state yields an empty object, so a corrupted preference starts over
     * with no items and no actions.
     */
    private static JSONObject read(Context context) {
        try { return new JSONObject(context.getSharedPreferences("reminder_alarms", Context.MODE_PRIVATE).getString("state", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }
    /**
     * Turns the checked JSONException into an unchecked one, so callers that declare no exceptions
     * can still write.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (Exception exception) { throw new IllegalStateException(exception); }
    }
    /**
     * Returns the stored array itself when present, so edits to it change the parent object; a
     * fresh empty array is attached only through put.
     */
    private static JSONArray array(JSONObject object, String key) {
        JSONArray value = object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }
    /**
     * Uses commit rather than apply, so a failed write surfaces at once as an exception.
     */
    private static void save(Context context, JSONObject object) {
        if (!context.getSharedPreferences("reminder_alarms", Context.MODE_PRIVATE)
                .edit().putString("state", object.toString()).commit()) {
            throw new IllegalStateException("Não foi possível guardar o alarme neste aparelho.");
        }
    }
    static synchronized JSONObject snapshot(Context context) { return read(context); }
    /**
     * Switching to another uid discards items but keeps actions, which stay tagged with their own
     * uid and are filtered by it later.
     */
    static synchronized void setAccount(Context context, String uid) {
        JSONObject object = read(context);
        if (!uid.equals(object.optString("uid"))) {
            put(object, "uid", uid);
            // Usuários diferentes no mesmo aparelho nunca compartilham lembretes vencidos.
            put(object, "items", new JSONArray());
            save(context, object);
        }
    }

    /**
     * Callers must pass a non-null uid and source; an empty uid leaves the item list empty.
     */
    static synchronized void synchronize(Context context, String uid, JSONArray source) throws Exception {
        setAccount(context, uid);
        JSONObject object = read(context);
        JSONArray existing = array(object, "items"), actions = array(object, "actions");
        JSONArray next = new JSONArray();
        if (!uid.isEmpty()) {
            // Only the first 1000 source entries are considered.
            for (int index = 0; index < Math.min(source.length(), 1_000); index++) {
                JSONObject sourceItem = source.optJSONObject(index);
                if (sourceItem == null) continue;
                String id = sourceItem.optString("id");
                long at = sourceItem.optLong("at");
                // Drops entries with an empty id, an id over 180 characters or containing a slash,
                // or a time outside the fixed bounds.
                if (id.isEmpty() || id.length() > 180 || id.contains("/") ||
                        at < 946_684_800_000L || at > 4_102_444_800_000L) continue;
                boolean skip = false;
                // Pending actions are replayed in stored order against the server's time. A
                // reschedule moves at to targetAt, so a later record keyed to that new time also
                // matches: at=A rescheduled to B, then a complete recorded with at=B, drops the
                // item.
                for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                    JSONObject action = actions.optJSONObject(actionIndex);
                    if (action == null || !uid.equals(action.optString("uid")) ||
                            !id.equals(action.optString("reminderId")) || at != action.optLong("at")) continue;
                    if ("complete".equals(action.optString("action"))) { skip = true; break; }
                    if ("reschedule".equals(action.optString("action"))) at = action.optLong("targetAt");
                }
                if (skip) continue;
                JSONObject item = new JSONObject();
                item.put("id", id);
                item.put("at", at);
                item.put("title", truncate(sourceItem.optString("title", "Lembrete"), 140));
                item.put("body", truncate(sourceItem.optString("body"), 600));
                String soundId = sourceItem.optString("soundId", "tone_1");
                // Sound ids must be 1 to 48 lowercase letters, digits or underscores; anything
                // else becomes tone_1.
                item.put("soundId", soundId.matches("[a-z0-9_]{1,48}") ? soundId : "tone_1");
                // Preserva o ciclo de toque já em andamento apenas se o horário subjacente for o mesmo.
                item.put("nextAt", at);
                item.put("ringUntil", 0);
                for (int old = 0; old < existing.length(); old++) {
                    JSONObject previous = existing.optJSONObject(old);
                    if (previous != null && id.equals(previous.optString("id")) && at == previous.optLong("at")) {
                        item.put("nextAt", previous.optLong("nextAt", at));
                        item.put("ringUntil", previous.optLong("ringUntil"));
                        break;
                    }
                }
                next.put(item);
            }
        }
        put(object, "items", next);
        save(context, object);
    }
    private static String truncate(String value, int length) {
        return value.length() > length ? value.substring(0, length) : value;
    }

    /**
     * Only items whose at has passed take part. When nextAt has arrived a new ring starts: at=1000
     * and now=1000 give ringUntil=301000 and nextAt=601000. When only ringUntil has passed, the
     * ring is cleared to 0 until nextAt. Items are edited in place, so saving object persists
     * them, and the object is returned even when nothing changed.
     */
    static synchronized JSONObject advance(Context context, long now) {
        JSONObject object = read(context);
        JSONArray items = array(object, "items");
        boolean changed = false;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null || item.optLong("at") > now) continue;
            if (item.optLong("nextAt", item.optLong("at")) <= now) {
                put(item, "ringUntil", now + DURATION);
                put(item, "nextAt", now + REPEAT);
                changed = true;
            } else if (item.optLong("ringUntil") > 0 && item.optLong("ringUntil") <= now) {
                put(item, "ringUntil", 0);
                changed = true;
            }
        }
        if (changed) save(context, object);
        return object;
    }

    /**
     * Lists every item whose time has passed, ringing or not; it reads the given snapshot and
     * never touches storage.
     */
    static JSONArray due(JSONObject snapshot, long now) {
        JSONArray result = new JSONArray(), items = array(snapshot, "items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && item.optLong("at") <= now) result.put(item);
        }
        return result;
    }

    /**
     * Returns 0 when there are no items. Otherwise it returns the earliest nextAt, falling back to
     * at, but never sooner than half a second from now: now=10000 with an overdue nextAt of 9000
     * gives 10500.
     */
    static long nextWake(JSONObject snapshot, long now) {
        JSONArray items = array(snapshot, "items");
        long next = Long.MAX_VALUE;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) next = Math.min(next, item.optLong("nextAt", item.optLong("at")));
        }
        return next == Long.MAX_VALUE ? 0 : Math.max(now + 500, next);
    }

    /**
     * Matches both id and at, so a rescheduled item is no longer found under its old time. The
     * returned object comes from a fresh parse, and edits to it are not stored.
     */
    static synchronized JSONObject find(Context context, String id, long at) {
        if (id == null) return null;
        JSONArray items = array(read(context), "items");
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && id.equals(item.optString("id")) && at == item.optLong("at")) return item;
        }
        return null;
    }

    /**
     * Checks run in order: the item must still exist, the action must be mute, complete or
     * reschedule, and a reschedule target must lie in the future and within the upper bound.
     * Nothing is written if any check throws.
     */
    static synchronized void action(Context context, String id, long at, String action, long targetAt)
            throws Exception {
        JSONObject object = read(context);
        // Revalida o estado vigente na hora da ação.
        if (find(context, id, at) == null) {
            throw new IllegalArgumentException("Este lembrete já foi atualizado.");
        }
        JSONArray old = array(object, "items"), kept = new JSONArray();
        if (!action.equals("mute") && !action.equals("complete") && !action.equals("reschedule")) {
            throw new IllegalArgumentException("Ação inválida.");
        }
        if (action.equals("reschedule") && (targetAt <= System.currentTimeMillis() || targetAt > 4_102_444_800_000L)) {
            throw new IllegalArgumentException("Escolha um horário futuro.");
        }
        for (int index = 0; index < old.length(); index++) {
            JSONObject item = old.optJSONObject(index);
            if (item == null) continue;
            boolean same = id.equals(item.optString("id")) && at == item.optLong("at");
            // complete removes the item; mute and reschedule stop any current ring, and reschedule
            // also moves both at and nextAt to the target.
            if (same && action.equals("complete")) continue;
            if (same) {
                item.put("ringUntil", 0);
                if (action.equals("reschedule")) { item.put("at", targetAt); item.put("nextAt", targetAt); }
            }
            kept.put(item);
        }
        put(object, "items", kept);
        // Complete and reschedule are recorded with the original at, so synchronize can replay
        // them against server data until acknowledge removes them; mute stays local.
        if (!action.equals("mute")) {
            JSONArray actions = array(object, "actions");
            JSONObject record = new JSONObject();
            record.put("id", UUID.randomUUID().toString());
            record.put("uid", object.optString("uid"));
            record.put("reminderId", id);
            record.put("at", at);
            record.put("action", action);
            record.put("targetAt", targetAt);
            record.put("createdAt", System.currentTimeMillis());
            actions.put(record);
            put(object, "actions", actions);
        }
        save(context, object);
        // The broadcast is limited to this app's package.
        context.sendBroadcast(new Intent(ACTIONS_CHANGED).setPackage(context.getPackageName()));
    }

    /**
     * Returns only the records tagged with the given uid.
     */
    static synchronized JSONArray actions(Context context, String uid) {
        JSONArray all = array(read(context), "actions"), result = new JSONArray();
        for (int index = 0; index < all.length(); index++) {
            JSONObject action = all.optJSONObject(index);
            if (action != null && uid.equals(action.optString("uid"))) result.put(action);
        }
        return result;
    }

    /**
     * Removes records of this uid whose id appears in acknowledged; records of other uids and
     * unlisted records are kept.
     */
    static synchronized void acknowledge(Context context, String uid, JSONArray acknowledged) {
        JSONObject object = read(context);
        JSONArray all = array(object, "actions"), kept = new JSONArray();
        for (int index = 0; index < all.length(); index++) {
            JSONObject action = all.optJSONObject(index);
            if (action == null) continue;
            boolean done = false;
            if (uid.equals(action.optString("uid"))) {
                for (int listed = 0; listed < acknowledged.length(); listed++) {
                    if (action.optString("id").equals(acknowledged.optString(listed))) done = true;
                }
            }
            if (!done) kept.put(action);
        }
        put(object, "actions", kept);
        save(context, object);
    }
}
