/*
 * Presents a small screen for moving a pending reminder to a new time, and shares its layout
 * helpers with other screens. onCreate looks up the reminder by the id and at extras and closes at
 * once if the store no longer has it. The shared Calendar starts from
 * ReminderAlarmReceiver.tomorrow(at) and is changed by the date and time dialogs. Either save
 * button passes a time to save, which records a reschedule in ReminderAlarmStore and then calls
 * the receiver's schedule and the service's refresh before closing.
 */
package com.dalderex.caderno;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ReminderRescheduleActivity extends Activity {
    private JSONObject item;
    /**
     * Holds the time chosen in the dialogs; pickers edits it in place and the save button reads
     * it.
     */
    private final Calendar selected = Calendar.getInstance();
    private TextView error;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        String id = getIntent().getStringExtra("id");
        long at = getIntent().getLongExtra("at", 0);
        item = ReminderAlarmStore.find(this, id, at);
        // Nothing is shown when the reminder was completed, rescheduled or never existed.
        if (item == null) { finish(); return; }
        selected.setTimeInMillis(ReminderAlarmReceiver.tomorrow(at));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 24, 32, 20);
        layout.setBackgroundColor(Color.rgb(250, 250, 246));
        TextView title = new TextView(this);
        title.setText("Reagendar lembrete");
        title.setTextSize(23);
        title.setTextColor(Color.rgb(18, 62, 114));
        layout.addView(title);
        TextView reminder = new TextView(this);
        reminder.setText(item.optString("title"));
        reminder.setTextSize(15);
        reminder.setPadding(0, 12, 0, 16);
        layout.addView(reminder);
        // Uses the at captured in onCreate; if the item has changed since, action throws and the
        // message appears in error.
        button(layout, "Amanhã, no mesmo horário", () -> save(ReminderAlarmReceiver.tomorrow(item.optLong("at"))));
        pickers(layout, selected);
        button(layout, "Salvar novo horário", () -> save(selected.getTimeInMillis()));
        error = new TextView(this);
        error.setTextColor(Color.rgb(170, 60, 45));
        layout.addView(error);
        button(layout, "Voltar", this::finish);
        setContentView(layout);
        getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the selected time and the buttons that change it. Also used by MainActivity, which
     * picks a reminder's date and time the same way.
     */
    static void pickers(LinearLayout layout, Calendar selected) {
        // The label is refreshed after each dialog choice; the date dialog's zero-based month
        // matches Calendar's, and the time dialog uses the 24-hour clock.
        TextView value = new TextView(layout.getContext());
        value.setPadding(0, 18, 0, 10);
        layout.addView(value);
        updateValue(value, selected);
        button(layout, "Escolher data", () -> new DatePickerDialog(layout.getContext(), (picker, year, month, day) -> {
            selected.set(year, month, day);
            updateValue(value, selected);
        }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH)).show());
        button(layout, "Escolher horário", () -> new TimePickerDialog(layout.getContext(), (picker, hour, minute) -> {
            selected.set(Calendar.HOUR_OF_DAY, hour);
            selected.set(Calendar.MINUTE, minute);
            updateValue(value, selected);
        }, selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE), true).show());
    }
    static void button(LinearLayout layout, String text, Runnable action) {
        Button button = new Button(layout.getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.rgb(18, 62, 114));
        button.setOnClickListener(view -> action.run());
        layout.addView(button);
    }
    private static void updateValue(TextView value, Calendar selected) {
        // Seconds and milliseconds are zeroed so a saved time falls on a whole minute.
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        value.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(selected.getTime()));
    }
    /**
     * schedule and refresh run only after action returns; any thrown message, such as for a past
     * target, is shown in error and the screen stays open.
     */
    private void save(long target) {
        try {
            ReminderAlarmStore.action(this, item.optString("id"), item.optLong("at"), "reschedule", target);
            ReminderAlarmReceiver.schedule(this);
            ReminderAlarmService.refresh(this);
            finish();
        } catch (Exception exception) {
            error.setText(exception.getMessage());
        }
    }
}
