/*
 * Shows due reminders as an ongoing high-priority notification, a looping alarm tone and a
 * draggable overlay card. refresh is the outside entry point: with a live instance it posts update
 * to the main thread; otherwise it computes the due list and cancels the notification, posts it
 * directly when exact alarms are not allowed, or starts this service in the foreground. Once
 * running, the pulse calls update every second, which re-reads the store, re-arms the receiver,
 * updates notification, sound and overlay, and stops the service when nothing is due. The static
 * instance links refresh to the running service.
 */
package com.dalderex.caderno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderAlarmService extends Service {
  static final String CHANNEL = "caderno-alarm-persistent-v1";
  static final int NOTIFICATION_ID = 9401;
  /**
   * Set in onCreate and cleared in onDestroy only if it still points to this service; the pulse
   * stops repeating once it differs.
   */
  private static ReminderAlarmService instance;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WindowManager windowManager;
  private AudioManager audioManager;
  private View floating;
  private TextView floatingTitle, floatingBody, floatingTime, floatingCount;
  private MediaPlayer player;
  private String playingSound;
  /**
   * After audio focus is refused or lost, the tone stays off until the ringing item's ringUntil,
   * so the one-second pulse does not retry each tick.
   */
  private long audioBlockedUntil;
  private JSONArray due = new JSONArray();
  /**
   * Kept across updates so the overlay stays on the same item; if that id is no longer due, update
   * falls back to the first item.
   */
  private String selectedId;
  private JSONObject selected;
  /**
   * Text of the due list last posted; the notification is re-posted only when it changes, and
   * setting it to "" forces a re-post.
   */
  private String lastNotification = "";
  /**
   * id:nextAt pairs of ringing items; a different value marks a new ring and lets the notification
   * alert again.
   */
  private String lastRingCycle = "";
  private boolean foreground;
  private AudioFocusRequest focusRequest;

  static void refresh(Context context) {
    if (instance != null) {
      instance.handler.post(instance::update);
      return;
    }
    // Without a running service, the due list is computed here from the store state advanced to
    // now.
    JSONArray active = ReminderAlarmStore.due(
        ReminderAlarmStore.advance(context, System.currentTimeMillis()),
        System.currentTimeMillis()
    );
    if (active.length() == 0) {
      context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
      return;
    }
    JSONObject current = active.optJSONObject(0);
    // Without exact-alarm permission only the notification is posted, with no service, tone or
    // overlay; a refused post is ignored.
    if (!ReminderAlarmReceiver.exactAllowed(context)) {
      createChannel(context);
      try {
        context.getSystemService(NotificationManager.class).notify(
            NOTIFICATION_ID,
            notification(context, current, active.length()).build()
        );
      } catch (SecurityException ignored) {}
      return;
    }
    try {
      // The system can refuse a foreground start from the background; that is logged and nothing
      // else is shown.
      ContextCompat.startForegroundService(context, new Intent(context, ReminderAlarmService.class));
    } catch (RuntimeException ignored) {
      Log.w("ReminderAlarm", "O sistema não permitiu iniciar o serviço de alarme.");
    }
  }

  static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT >= 26) {
      // Sound is null because the service plays its own tone. The vibration pattern is 0 ms wait,
      // 180 on, 100 off, 180 on. Android keeps most settings of an existing channel, so changed
      // values here need a new channel id to take effect.
      NotificationChannel channel = new NotificationChannel(
          CHANNEL,
          "Alarmes de lembretes",
          NotificationManager.IMPORTANCE_HIGH
      );
      channel.setDescription("Avisos persistentes com ações de concluir e reagendar.");
      channel.setSound(null, null);
      channel.enableVibration(true);
      channel.setVibrationPattern(new long[] { 0, 180, 100, 180 });
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  private static PendingIntent broadcast(Context context, JSONObject item, String action) {
    Intent intent = new Intent(context, ReminderAlarmReceiver.class)
        .setAction(action)
        .putExtra("id", item.optString("id"))
        .putExtra("at", item.optLong("at"));
    return PendingIntent.getBroadcast(
        context,
        (item.optString("id") + action).hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  static Intent rescheduleIntent(Context context, JSONObject item) {
    return new Intent(context, ReminderRescheduleActivity.class)
        .putExtra("id", item.optString("id"))
        .putExtra("at", item.optLong("at"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  static NotificationCompat.Builder notification(Context context, JSONObject item, int count) {
    PendingIntent open = PendingIntent.getActivity(
        context,
        7002,
        new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    PendingIntent reschedule = PendingIntent.getActivity(
        context,
        item.optString("id").hashCode(),
        rescheduleIntent(context, item),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Notification publicNotification = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_reminder_alarm)
        .setContentTitle("Meu Caderno")
        .setContentText("Você tem um lembrete pendente.")
        .build();
    // Title gains a count prefix when several are due, for example 3 items give "3 pendentes · "
    // before the title. The public version hides title and body on the lock screen.
    return new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_reminder_alarm)
        .setColor(Color.rgb(18, 62, 114))
        .setContentTitle((count > 1 ? count + " pendentes · " : "") + item.optString("title", "Lembrete"))
        .setContentText(item.optString("body"))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(item.optString("body")))
        .setSubText("Alarme de 5 min · repete a cada 10 min")
        .setContentIntent(open)
        .setOngoing(true)
        .setAutoCancel(false)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(publicNotification)
        .addAction(0, "Concluir", broadcast(context, item, "complete"))
        .addAction(0, "Amanhã", broadcast(context, item, "tomorrow"))
        .addAction(0, "Horário", reschedule);
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    createChannel(this);
    windowManager = getSystemService(WindowManager.class);
    audioManager = getSystemService(AudioManager.class);
  }

  /**
   * A service started with startForegroundService must call startForeground promptly, so the
   * notification is built here even with no due item, using an empty object that shows "Lembrete".
   * Recording the ring cycle here keeps the first update from alerting a second time.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    long current = System.currentTimeMillis();
    JSONArray ready = ReminderAlarmStore.due(ReminderAlarmStore.advance(this, current), current);
    JSONObject item = ready.length() > 0 ? ready.optJSONObject(0) : new JSONObject();
    try {
      Notification notification = notification(this, item, ready.length()).build();
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
      foreground = true;
      lastNotification = ready.toString();
      lastRingCycle = ringCycle(ready, current);
    } catch (RuntimeException error) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Removing first keeps a repeated start from running two pulse chains at once.
    handler.removeCallbacks(pulse);
    pulse.run();
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * For example, A ringing with nextAt 1000 and B not ringing give "A:1000;"; nothing ringing
   * gives "".
   */
  private String ringCycle(JSONArray source, long current) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < source.length(); i += 1) {
      JSONObject item = source.optJSONObject(i);
      if (item != null && item.optLong("ringUntil") > current) {
        out.append(item.optString("id")).append(':').append(item.optLong("nextAt")).append(';');
      }
    }
    return out.toString();
  }

  private final Runnable pulse = new Runnable() {
    @Override public void run() {
      update();
      if (instance == ReminderAlarmService.this) handler.postDelayed(this, 1000);
    }
  };

  private void update() {
    long current = System.currentTimeMillis();
    due = ReminderAlarmStore.due(ReminderAlarmStore.advance(this, current), current);
    // Runs every second; schedule returns early when the wake time and mode are unchanged.
    ReminderAlarmReceiver.schedule(this);
    if (due.length() == 0) {
      // Nothing due: tone, overlay and notification are removed and the service stops.
      stopAudio();
      removeFloating();
      stopForeground(STOP_FOREGROUND_REMOVE);
      getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
      stopSelf();
      return;
    }
    selected = due.optJSONObject(0);
    for (int i = 0; i < due.length(); i += 1) {
      if (due.optJSONObject(i).optString("id").equals(selectedId)) selected = due.optJSONObject(i);
    }
    selectedId = selected.optString("id");
    String serialized = due.toString();
    String ringCycle = ringCycle(due, current);
    // setOnlyAlertOnce is off only before foreground or on a new ring, so vibration repeats per
    // ring while other updates stay silent.
    boolean newRing = !ringCycle.isEmpty() && !ringCycle.equals(lastRingCycle);
    Notification notification = notification(this, selected, due.length()).setOnlyAlertOnce(foreground && !newRing).build();
    try {
      if (!foreground) {
        if (Build.VERSION.SDK_INT >= 34) {
          startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
          startForeground(NOTIFICATION_ID, notification);
        }
        foreground = true;
      } else if (!serialized.equals(lastNotification)) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
      }
      lastNotification = serialized;
      lastRingCycle = ringCycle;
    } catch (RuntimeException error) {
      // If foreground or posting fails, the service tears down its tone and overlay and stops.
      stopAudio();
      removeFloating();
      stopSelf();
      return;
    }

    // The first ringing item picks the sound, even when the overlay shows another selected item.
    JSONObject ringing = null;
    for (int i = 0; i < due.length(); i += 1) {
      if (due.optJSONObject(i).optLong("ringUntil") > current) {
        ringing = due.optJSONObject(i);
        break;
      }
    }
    if (ringing != null) startAudio(ringing.optString("soundId", "tone_1"), ringing.optLong("ringUntil"));
    else stopAudio();
    renderFloating(current);
  }

  /**
   * Returns early while the same sound plays, so per-second updates do not restart it. The regex
   * limits soundId to resource-name characters before the lookup; unknown names fall back to
   * tone_1.
   */
  private void startAudio(String soundId, long ringUntil) {
    if (System.currentTimeMillis() < audioBlockedUntil) return;
    if (player != null && soundId.equals(playingSound)) return;
    stopAudio();
    try {
      int resource = soundId.matches("[a-z0-9_]{1,48}")
          ? getResources().getIdentifier(soundId, "raw", getPackageName())
          : 0;
      if (resource == 0) resource = R.raw.tone_1;
      AudioAttributes attributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build();
      if (Build.VERSION.SDK_INT >= 26) {
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(change -> {
              // Negative focus changes are losses; the tone stays off until this ring's end time.
              if (change < 0) {
                audioBlockedUntil = ringUntil;
                stopAudio();
              }
            })
            .build();
        // Below API 26 no focus is requested and playback starts at once.
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          audioBlockedUntil = ringUntil;
          stopAudio();
          return;
        }
      }
      player = new MediaPlayer();
      player.setAudioAttributes(attributes);
      // The partial wake lock keeps the CPU running while the tone loops.
      player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
      // The descriptor is only needed for setDataSource; try-with-resources closes it right after.
      try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(resource)) {
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      }
      player.setLooping(true);
      player.prepare();
      player.start();
      playingSound = soundId;
    } catch (Exception error) {
      stopAudio();
      Log.w("ReminderAlarm", "Não foi possível reproduzir o toque.");
    }
  }

  /**
   * stop can throw in some player states, so it is guarded, but release still runs and focus is
   * given back.
   */
  private void stopAudio() {
    if (player != null) {
      try { player.stop(); } catch (Exception ignored) {}
      player.release();
      player = null;
    }
    playingSound = null;
    if (Build.VERSION.SDK_INT >= 26 && focusRequest != null && audioManager != null) {
      audioManager.abandonAudioFocusRequest(focusRequest);
      focusRequest = null;
    }
  }

  private int dp(int value) {
    // For example, with density 2.75, dp(16) rounds 44.0 to 44 pixels.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView label(String text, int size, int color) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setPadding(0, dp(4), 0, dp(4));
    return view;
  }

  private Button button(String text, Runnable run) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextSize(12);
    button.setTextColor(Color.rgb(18, 62, 114));
    button.setAllCaps(false);
    button.setOnClickListener(ignored -> run.run());
    return button;
  }

  /**
   * Acts on the overlay's selected item and runs update at once so the screen shows the result;
   * errors are shown as a toast.
   */
  private void perform(String action, long targetAt) {
    try {
      ReminderAlarmStore.action(this, selected.optString("id"), selected.optLong("at"), action, targetAt);
      update();
    } catch (Exception error) {
      Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  private void renderFloating(long current) {
    // Without overlay permission any existing card is removed and only the notification remains.
    if (!Settings.canDrawOverlays(this)) {
      removeFloating();
      return;
    }
    // The card is built once and reused; only its texts change on later calls.
    if (floating == null) {
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(16), dp(12), dp(16), dp(12));
      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.rgb(250, 250, 246));
      background.setCornerRadius(dp(18));
      background.setStroke(dp(1), Color.rgb(164, 187, 205));
      card.setBackground(background);
      card.setElevation(dp(12));

      TextView header = label("◷  MEU CADERNO · LEMBRETE", 11, Color.rgb(18, 62, 114));
      header.setTypeface(null, android.graphics.Typeface.BOLD);
      card.addView(header);
      floatingTitle = label("", 19, Color.rgb(27, 51, 76));
      floatingTitle.setTypeface(null, android.graphics.Typeface.BOLD);
      floatingTitle.setMaxLines(2);
      card.addView(floatingTitle);
      floatingBody = label("", 12, Color.rgb(76, 96, 116));
      floatingBody.setMaxLines(3);
      card.addView(floatingBody);
      floatingTime = label("", 11, Color.rgb(109, 124, 139));
      card.addView(floatingTime);

      LinearLayout first = new LinearLayout(this);
      first.addView(button("✓ Concluir", () -> perform("complete", 0)),
          new LinearLayout.LayoutParams(0, dp(44), 1));
      first.addView(button("Reagendar", () -> startActivity(rescheduleIntent(this, selected))),
          new LinearLayout.LayoutParams(0, dp(44), 1));
      card.addView(first);

      LinearLayout second = new LinearLayout(this);
      second.addView(button("Silenciar agora", () -> perform("mute", 0)),
          new LinearLayout.LayoutParams(0, dp(40), 1));
      // Moves the selection to the next due id, wrapping around: with 3 items, index 2 goes to
      // index 0. Clearing lastNotification makes update re-post the notification for the new item.
      floatingCount = button("", () -> {
        for (int i = 0; i < due.length(); i += 1) {
          if (due.optJSONObject(i).optString("id").equals(selectedId)) {
            selectedId = due.optJSONObject((i + 1) % due.length()).optString("id");
            break;
          }
        }
        lastNotification = "";
        update();
      });
      second.addView(floatingCount, new LinearLayout.LayoutParams(0, dp(40), 1));
      card.addView(second);

      // 350 dp at most, but never wider than the screen minus a 24 dp margin.
      int width = Math.min(dp(350), getResources().getDisplayMetrics().widthPixels - dp(24));
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
          width,
          WindowManager.LayoutParams.WRAP_CONTENT,
          Build.VERSION.SDK_INT >= 26
              ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
              : WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
          PixelFormat.TRANSLUCENT
      );
      params.gravity = Gravity.TOP | Gravity.END;
      params.x = dp(12);
      params.y = dp(85);
      // Only the header drags the card; it records the touch and window start points on DOWN and
      // moves by the offset on MOVE.
      header.setOnTouchListener(new View.OnTouchListener() {
        int startX, startY;
        float touchX, touchY;

        @Override public boolean onTouch(View view, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getRawX();
            touchY = event.getRawY();
            startX = params.x;
            startY = params.y;
            return true;
          }
          if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Anchored at END, so x is measured from the right edge.
            params.x = Math.max(0, startX - (int) (event.getRawX() - touchX));
            // Offsets are clamped at 0 so the card cannot be pushed past the top or right edge.
            params.y = Math.max(0, startY + (int) (event.getRawY() - touchY));
            try { windowManager.updateViewLayout(card, params); } catch (Exception ignored) {}
          }
          return true;
        }
      });
      // If adding the view fails, floating stays null and the next pulse builds the card again.
      try {
        windowManager.addView(card, params);
        floating = card;
      } catch (RuntimeException error) {
        floating = null;
        return;
      }
    }
    floatingTitle.setText(selected.optString("title"));
    floatingBody.setText(selected.optString("body"));
    // Rounds up to whole seconds: 61001 ms left gives (61001 + 999) / 1000 = 62, shown as 01:02;
    // at 0 the next alert time is shown instead.
    long remaining = Math.max(0, (selected.optLong("ringUntil") - current + 999) / 1000);
    floatingTime.setText(remaining > 0
        ? String.format(Locale.ROOT, "Tocando · %02d:%02d · limite de 5 minutos", remaining / 60, remaining % 60)
        : "Pendente · próximo alerta às " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(selected.optLong("nextAt"))));
    floatingCount.setText(due.length() > 1 ? "Próximo (" + due.length() + ")" : "1 pendente");
    // Cycling makes no sense with one item, so the button is disabled.
    floatingCount.setEnabled(due.length() > 1);
  }

  private void removeFloating() {
    if (floating != null) {
      try { windowManager.removeView(floating); } catch (Exception ignored) {}
      floating = null;
    }
  }

  @Override public void onDestroy() {
    // Drops queued pulses and posted updates; instance is cleared only if it is still this, so a
    // newer service keeps its reference.
    handler.removeCallbacksAndMessages(null);
    stopAudio();
    removeFloating();
    if (instance == this) instance = null;
    super.onDestroy();
  }
}
