package br.app.pulso.treino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

// The instrumented package makes the app's System.currentTimeMillis() follow Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "br.app.pulso")
public class WorkoutRemindersTest {
    private static final String SESSION = "br.app.pulso.ALARM.41";

    private static final String HABIT = "br.app.pulso.ALARM.42";

    private static final long MINUTE = 60L * 1000L;

    private static final long DAY = 24L * 60L * MINUTE;

    private final Application app = RuntimeEnvironment.getApplication();

    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private long start;

    private Button log;

    @Before
    public void openDiary() {
        start = LocalDateTime.of(2026, 12, 16, 8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        MainActivity diary = Robolectric.buildActivity(MainActivity.class).setup().get();
        log = (Button) ((ViewGroup) diary.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Anotar série", log.getText().toString());
    }

    private void logSetAt(long minutes) {
        SystemClock.setCurrentTimeMillis(start + minutes * MINUTE);
        log.performClick();
    }

    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(action)) {
                return alarm;
            }
        }
        return null;
    }

    // Fires the scheduled alarm the given minutes after its time, through the manifest's receiver.
    private void fire(String action, long lateMinutes) throws Exception {
        ScheduledAlarm alarm = alarm(action);
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime + lateMinutes * MINUTE);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int id) {
        Notification notification = shadowOf(notifications).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void loggedSetRemindsEveryQuarterHourThenStops() throws Exception {
        logSetAt(0);
        String[] titles = {"Mais uma na conta?", "Como ficou a carga?", "Partiu a última?", "Treino guardado."};
        for (int step = 1; step <= 4; step++) {
            assertEquals(start + step * 15L * MINUTE, alarm(SESSION).triggerAtTime);
            fire(SESSION, 0);
            assertEquals(titles[step - 1], shown(41));
        }
        assertEquals(app.getResources().getIdentifier("notificacao", "drawable", app.getPackageName()), shadowOf(notifications).getNotification(41).getSmallIcon().getResId());
        assertNull(alarm(SESSION));
    }

    @Test
    public void newSetClearsTheReminderAndRestarts() throws Exception {
        logSetAt(0);
        fire(SESSION, 0);
        logSetAt(20);
        assertNull(shown(41));
        assertEquals(start + 35L * MINUTE, alarm(SESSION).triggerAtTime);
        fire(SESSION, 0);
        assertEquals("Mais uma na conta?", shown(41));
    }

    @Test
    public void stepMoreThan75MinutesLateIsSkippedButDone() throws Exception {
        logSetAt(0);
        fire(SESSION, 61);
        assertNull(shown(41));
        assertNull(alarm(SESSION));
    }

    @Test
    public void disabledNotificationsStillAdvanceTheSteps() throws Exception {
        shadowOf(notifications).setNotificationsEnabled(false);
        logSetAt(0);
        fire(SESSION, 0);
        assertNull(shown(41));
        shadowOf(notifications).setNotificationsEnabled(true);
        fire(SESSION, 0);
        assertEquals("Como ficou a carga?", shown(41));
    }

    @Test
    public void habitRemindsOnceAndANewSessionRearmsIt() throws Exception {
        logSetAt(0);
        logSetAt(10);
        assertEquals(start + DAY, alarm(HABIT).triggerAtTime);
        fire(HABIT, 0);
        assertEquals("Bora treinar hoje?", shown(42));
        assertNull(alarm(HABIT));
        logSetAt(DAY / MINUTE + 5);
        assertNull(shown(42));
        assertEquals(start + 2L * DAY + 5L * MINUTE, alarm(HABIT).triggerAtTime);
    }

    @Test
    public void habitMoreThanAnHourLateStaysSilent() throws Exception {
        logSetAt(0);
        fire(HABIT, 61);
        assertNull(shown(42));
        assertNull(alarm(HABIT));
    }

    @Test
    public void tappingAReminderOpensTheDiary() throws Exception {
        logSetAt(0);
        fire(SESSION, 0);
        shadowOf(notifications).getNotification(41).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
