/*
 * Foreground service that mirrors a scheduled remote action on the device. startCountdown sets an
 * exact RTC wake-up alarm that broadcasts ACTION_TIMER_FINISH, and shows an ongoing notification
 * with the expected time and a cancel button. The finish broadcast calls Utils.sendDownBroadcast.
 * The registered DownReceiver calls onDown, which stops the service, and onDestroy cancels the
 * alarm and unregisters both receivers. The notification's cancel button restarts the service with
 * ACTION_DISABLE, which asks the server to cancel and then applies the reply through applyTimer.
 * Other code controls the service only through the static startTimer, stopTimer and applyTimer.
 */
package com.pelmeren.aimp.rc.scheduler;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.CheckerCodes;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.receivers.DynamicReceiver;
import com.pelmeren.aimp.rc.util.DownReceiver;
import com.pelmeren.aimp.rc.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimerService extends Service implements DownReceiver.DownListener {
    private static final String TAG = "TimerService";
    private static final String ACTION_DISABLE = "com.pelmeren.aimp.rc.action.TIMER_DISABLE";
    /**
     * Notification id for startForeground. Every countdown reuses it, so a new start replaces the
     * earlier notification.
     */
    private static final int TIMER_ID = 120;

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private AimpRemoteController apiClient;
    private DownReceiver helper;

    /**
     * Receives the alarm broadcast built in startCountdown, which uses the same action string.
     */
    private DynamicReceiver finishReceiver = new DynamicReceiver("com.pelmeren.aimp.rc.timer.ACTION_TIMER_FINISH") {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTimerFinished();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new DownReceiver(this);
        helper.register(this);
        finishReceiver.register(this);

        apiClient = AppContext.getDataClient();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    @Override
    public void onDown(Intent intent) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent does nothing. START_NOT_STICKY keeps the system from restarting the
        // service after it is killed.
        if (intent != null) {
            if (ACTION_DISABLE.equals(intent.getAction())) {
                cancelTimer();
            } else if (intent.hasExtra("com.pelmeren.TIMER_ACTION") && intent.hasExtra("com.pelmeren.TIMER_TIME")) {
                // The -1 default is never used, because both extras were checked first.
                startCountdown(intent.getIntExtra("com.pelmeren.TIMER_TIME", -1),
                               (TimerAction) Utils.getSerializableExtra(intent, "com.pelmeren.TIMER_ACTION"));
            } else {
                // An intent that is neither a cancel nor a complete start stops the service.
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        helper.unregister(this);
        finishReceiver.unregister(this);
        // alarmIntent stays null if no countdown was started, for example when the only command
        // was ACTION_DISABLE.
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {};
    }

    public static void startTimer(Context context, ScheduleState schedule) {
        Intent timerIntent = new Intent(context, TimerService.class);
        // These extras are exactly what onStartCommand requires to call startCountdown. Calling
        // again while running restarts the countdown with the new delay.
        timerIntent.putExtra("com.pelmeren.TIMER_ACTION", schedule.getPreferredAction());
        timerIntent.putExtra("com.pelmeren.TIMER_TIME", schedule.getDelay());
        context.startService(timerIntent);
    }

    public static void stopTimer(Context context) {
        context.stopService(new Intent(context, TimerService.class));
    }

    public static void applyTimer(ScheduleState schedule, Context context) {
        // A disabled schedule stops the service, which also cancels its alarm. An enabled one
        // restarts the countdown.
        if (schedule.isEnabled()) {
            startTimer(context, schedule);
        } else {
            stopTimer(context);
        }
    }

    private void onTimerFinished() {
        Utils.sendDownBroadcast(this);
    }

    private void startCountdown(int delayInSeconds, TimerAction action) {
        long triggerMillis = System.currentTimeMillis();
        // For example, a delay of 600 s puts the trigger 600000 ms after the current wall-clock
        // time.
        triggerMillis += TimeUnit.SECONDS.toMillis(delayInSeconds);

        Intent intent = new Intent("com.pelmeren.aimp.rc.timer.ACTION_TIMER_FINISH");
        // Request code 0 and FLAG_UPDATE_CURRENT return the same PendingIntent on every start.
        // AlarmManager therefore replaces the earlier alarm instead of adding another one.
        alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From API 19, AlarmManager.set may be deferred, so setExact is used there to fire on
        // time.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillis, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerMillis, alarmIntent);
        }

        // Truncates to whole minutes, so 90 s shows as 1 minute.
        int minutes = (int) TimeUnit.SECONDS.toMinutes(delayInSeconds);
        startForeground(TIMER_ID, buildNotification(minutes, action.getTitle(this)));
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(int minutes, String action) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        // The shown end time is now plus the whole minutes. At 22:40 with 90 s, that gives
        // "22:41".
        String time = new SimpleDateFormat("HH:mm").format(calendar.getTime());
        // Tapping the notification opens TimerActivity. The action button sends ACTION_DISABLE
        // back to this service.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TimerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent disable = new Intent(this, TimerService.class);
        disable.setAction(ACTION_DISABLE);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "default_channel")
                .setContentText(String.format(getString(R.string.timer_notif_content), action, time))
                .setContentTitle((CharSequence) getString(R.string.timer_notif_title))
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_drawer_timer)
                .setColor(getResources().getColor(R.color.notif_small_icon_color))
                .setContentIntent(contentIntent)
                .setPriority(-1);

        notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_small_app));
        notification.addAction(R.drawable.ic_stat_button_timer_stop,
                getString(R.string.timer_notif_cancel_button), PendingIntent.getService(this, 0, disable, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return notification.build();
    }

    private void cancelTimer() {
        apiClient.cancelTimer(new LifecycleTask<ScheduleState>(this, null) {
            @Override
            public void showError(Exception e) {
                // A CANCEL_NOT_AVAILABLE error from the server gets its own toast. Every other
                // error goes to the default handling.
                if (AimpRemoteController.parseErrorCode(e.getMessage()) == CheckerCodes.CANCEL_NOT_AVAILABLE) {
                    Toast.makeText(TimerService.this, R.string.timer_cancel_not_available, Toast.LENGTH_LONG).show();
                } else {
                    super.showError(e);
                }
            }

            @Override
            public void onSuccess(ScheduleState result) {
                super.onSuccess(result);
                // The server's reply decides the outcome: disabled stops the service, and still
                // enabled restarts the countdown from the reply.
                applyTimer(result, TimerService.this);
            }
        });
    }
}
