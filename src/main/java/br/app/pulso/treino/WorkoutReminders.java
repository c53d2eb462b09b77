/*
 * Drives two kinds of workout reminders from one shared-preferences store: a series of session
 * nudges at 15-minute steps after the last timed set, and a one-time habit nudge at a stored local
 * time. Callers report new state through sync, which resets progress when a value changes and then
 * calls reconcile. Each alarm delivery reaches onReceive, which also just reconciles. reconcile
 * compares the clock with the stored step and sent flag, posts at most one notification per kind,
 * records progress, and re-arms or cancels each alarm, so the alarms carry no data of their own.
 */
package br.app.pulso.treino;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public final class WorkoutReminders extends BroadcastReceiver {
    private static final String CHANNEL = "pulso-treino";

    private static final int SESSION = 41;

    private static final int HABIT = 42;

    private static final long STEP = 15L * 60L * 1000L;

    /**
     * Indexed by step 1 to 4; slot 0 is never shown, because a notification needs due to exceed
     * the stored step, which is at least 0.
     */
    private static final String[] TITLES = {"", "Mais uma na conta?", "Como ficou a carga?", "Partiu a última?", "Treino guardado."};

    private static final String[] TEXTS = {
        "",
        "Se a próxima série já saiu, anota aqui enquanto está fresca.",
        "Já faz meia hora desde a última anotação. O diário continua aberto.",
        "Faltam 15 minutos para fechar o treino. Ficou alguma série no papel?",
        "Uma hora sem anotações. Suas séries estão salvas e você pode retomar o treino."
    };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pulso-reminders", Context.MODE_PRIVATE);
    }

    private static PendingIntent alarm(Context context, int id) {
        // Distinct request codes and actions keep the two alarms as separate PendingIntents, so
        // cancelling one leaves the other armed.
        return PendingIntent.getBroadcast(context, id, new Intent(context, WorkoutReminders.class).setAction("br.app.pulso.ALARM." + id), PendingIntent.FLAG_IMMUTABLE);
    }

    static void sync(Context context, long lastTimedSet, long nextHabit) {
        SharedPreferences shared = prefs(context);
        // The habit time is stored as a zoneless local date-time, so reconcile reinterprets it in
        // whatever zone is current. A value of 0 means there is no habit time.
        String next = nextHabit == 0L ? "" : LocalDateTime.ofInstant(Instant.ofEpochMilli(nextHabit), ZoneId.systemDefault()).toString();
        SharedPreferences.Editor edit = shared.edit();
        // A new last-set time restarts the series at step 0 and clears any session reminder
        // already shown.
        if (lastTimedSet != shared.getLong("activity", 0L)) {
            edit.putLong("activity", lastTimedSet).putInt("step", 0);
            context.getSystemService(NotificationManager.class).cancel(SESSION);
        }
        if (!next.equals(shared.getString("next", ""))) {
            edit.putString("next", next).putBoolean("sent", false);
            context.getSystemService(NotificationManager.class).cancel(HABIT);
        }
        edit.apply();
        reconcile(context);
    }

    private static void schedule(Context context, int id, long when) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent pending = alarm(context, id);
        if (when == 0L) {
            manager.cancel(pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
        } else {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
        }
    }

    static void reconcile(Context context) {
        SharedPreferences shared = prefs(context);
        long now = System.currentTimeMillis();
        long activity = shared.getLong("activity", 0L);
        int step = shared.getInt("step", 0);
        // Counts whole 15-minute steps since the last set, capped at 4. At 31 minutes, 31/15 gives
        // 2, so with step 0 the second title is posted and the next alarm is set for the 45-minute
        // mark.
        int due = activity == 0L ? 0 : (int) Math.min(4L, Math.max(0L, (now - activity) / STEP));
        // If several steps were missed at once, only the latest message is posted.
        if (due > step) {
            // Stale reminders (e.g. after the device was off) are skipped but still marked as done
            if (now - activity < 75L * 60L * 1000L) {
                notify(context, SESSION, TITLES[due], TEXTS[due]);
            }
            shared.edit().putInt("step", due).apply();
            step = due;
        }
        // Once step 4 (one hour) is reached, the session alarm is cancelled.
        schedule(context, SESSION, activity == 0L || step >= 4 ? 0L : activity + (step + 1) * STEP);

        String next = shared.getString("next", "");
        long when = next.isEmpty() ? 0L : LocalDateTime.parse(next).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if (when != 0L && now >= when && !shared.getBoolean("sent", false)) {
            // Only notify if the habit time passed less than an hour ago
            if (now - when < 60L * 60L * 1000L) {
                notify(context, HABIT, "Bora treinar hoje?", "Costuma ser por esta hora que sai a primeira série. Se for dia de treino, o diário está aqui.");
            }
            // The reminder is marked sent even when it was too late to show, so it won't fire
            // again until sync stores a new time.
            shared.edit().putBoolean("sent", true).apply();
        }
        // A habit time that has passed, or was already handled, leaves the habit alarm cancelled.
        schedule(context, HABIT, when <= now || shared.getBoolean("sent", false) ? 0L : when);
    }

    private static void notify(Context context, int id, String title, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        // Registering a channel ID that already exists doesn't create a duplicate.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Lembretes de treino", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        manager.notify(id, new Notification.Builder(context, CHANNEL).setSmallIcon(icon(context)).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)).build());
    }

    private static int icon(Context context) {
        // The drawable is looked up by name at runtime, and the result is 0 if it isn't found.
        return context.getResources().getIdentifier("notificacao", "drawable", context.getPackageName());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        reconcile(context);
    }
}
