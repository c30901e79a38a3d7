/*
 * Posts location notifications from a JobScheduler job that reschedules itself. onStartJob hands
 * checkNotifyLocation to a worker thread and, on Android N and later, queues the next run about
 * ten minutes out through scheduleRefresh. checkNotifyLocation reads notify settings from
 * GeofenceRepository and decides for each entry whether the minute window and the elapsed time
 * allow a notify. It records each due notify through setNotifyLocation, then builds one
 * notification under ID 0 shaped by the "mypref" switches that NotifySettingActivity saves.
 * NotifyTest posts fixed test text on the same channel and ID, so the two replace each other.
 */
package com.vellario.android.gper.global;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.vellario.android.gper.global.model.ResponseResult;

import java.util.ArrayList;
import java.util.Date;

public class NotifyLocationService extends JobService {
    /**
     * Static and shared by all calls; checkNotifyLocation reassigns it to the "mypref" file on
     * each run, so it is null until the first run.
     */
    static SharedPreferences prefs;

    /**
     * Builds and posts fixed test text that opens Notify on tap, taking the same three API-level
     * branches as checkNotifyLocation but with none of its preference checks.
     */
    public static void NotifyTest(Context context) {
        AppUtil.setLog("NotifyLocationService :: NotifyTest");

        Notification notification = null;
        Notification.Builder notificationBuilder = null;

        Intent notificationIntent = new Intent(context, Notify.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here reuse one
        // PendingIntent, updated in place rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationmanager;

        // ID Notification 생성
        final int NOTIFICATION_ID = 0;

        notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();

        // From API 26 a notification must name a channel; the channel is registered before notify
        // runs, so the post never targets a missing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("NOTIFY_LOCATION", "지퍼", importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{500, 500});
            notificationBuilder = new Notification.Builder(context)
                    .setContentTitle("지퍼")
                    .setContentText("테스트")
                    .setSmallIcon(R.drawable.icon_gper)
                    .setWhen(when)
                    .setChannelId("NOTIFY_LOCATION")
                    .setContentIntent(pendingIntent)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            notification = notificationBuilder.build();
            notificationmanager.createNotificationChannel(mChannel);
        } else if (Build.VERSION.SDK_INT >= 21) {
            notificationBuilder = new Notification.Builder(context)
                    .setContentTitle("지퍼")
                    .setContentText("테스트")
                    .setSmallIcon(R.drawable.icon_gper)
                    .setWhen(when)
                    .setContentIntent(pendingIntent)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            notification = notificationBuilder.build();
        } else {
            // Below API 21 category and visibility are left out because the builder lacks those
            // setters there.
            notificationBuilder = new Notification.Builder(context)
                    .setContentTitle("지퍼")
                    .setContentText("테스트")
                    .setSmallIcon(R.drawable.icon_gper)
                    .setWhen(when)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH);

            notification = notificationBuilder.build();
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // ID 0 is also used by checkNotifyLocation, so a newer post replaces the older one instead
        // of stacking.
        notificationmanager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Returning true tells JobScheduler the work goes on after this method returns. The next run
     * is queued at once, before the check ends, so a failed check does not stop the cycle. Below
     * Android N no next run is queued here.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        AppUtil.setLog("NotifyLocationService :: onStartJob");
        // The check runs on a worker thread, and jobFinished is called once it completes.
        // Exceptions from the check are only printed.
        new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checkNotifyLocation(NotifyLocationService.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        jobFinished(params, false);
                    }
                }).start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scheduleRefresh();
        }
        return true;
    }

    /**
     * Returning false asks the system not to retry a stopped job; the following run depends on the
     * one scheduleRefresh queued in onStartJob.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        AppUtil.setLog("NotifyLocationService :: onStopJob");
        return false;
    }

    @Override
    public void onCreate() {
    }

    /**
     * Schedules job ID 10 for this service; scheduling an ID that is already pending replaces it,
     * so repeated calls keep a single queued run.
     */
    private void scheduleRefresh() {
        AppUtil.setLog("NotifyLocationService :: scheduleRefresh");
        JobScheduler mJobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder mJobBuilder =
                new JobInfo.Builder(10, new ComponentName(getPackageName(), NotifyLocationService.class.getName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 600 * 1000 ms is a ten-minute minimum delay, and the run also waits for any network
            // connection.
            mJobBuilder.setMinimumLatency(600 * 1000) // specify the delay in msec.
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        mJobScheduler.schedule(mJobBuilder.build());
    }

    /**
     * Combines all due entries into at most one notification. Title and text come from the last
     * entry whose response was OK, so if two entries succeed, only the second one's Code and
     * Message are shown.
     */
    public static void checkNotifyLocation(Context context) {
        AppUtil.setLog("NotifyLocationService :: checkNotifyLocation");
        Notification notification = null;
        Notification.Builder notificationBuilder = null;

        prefs = context.getSharedPreferences("mypref", MODE_PRIVATE);
        ArrayList<GeofenceConfig> geofenceList = GeofenceRepository.getNotifylocationSetting(context, true);
        ArrayList<LocationInfo> arrLocationInfo;
        Date today = new Date();
        // A null or empty settings list ends the method without posting anything.
        if (geofenceList != null && geofenceList.size() > 0) {
            // notifyCount, title and message build up across the loop; notifyTerm and isNotify are
            // set again for each entry whose notifyIn is 0 to 3.
            long notifyTerm = 0;
            int isNotify = 0;
            int notifyCount = 0;
            String title = "", message = "";
            for (int i = 0; i < geofenceList.size(); i++) {
                // Only element 0's outDate is used as the time of the last notify for this pair.
                arrLocationInfo = GeofenceRepository.getNotifyLocation(context, geofenceList.get(i).minDuration, geofenceList.get(i).minRssi, "", 1);

                // notifyIn selects the term and the minutes of each hour when a notify may fire. 0
                // allows minutes 0-15 and 30-45 with a 30-minute term; 1 to 3 allow minutes 0-15
                // with terms of one to three hours. Any other value sets isNotify to 0, so that
                // entry never notifies.
                if (geofenceList.get(i).notifyIn == 0) {           /* 30분마다 */
                    notifyTerm = 1800000;
                    if ((today.getMinutes() >= 0 && today.getMinutes() <= 15) || (today.getMinutes() >= 30 && today.getMinutes() <= 45)) {
                        isNotify = 1;
                    } else {
                        isNotify = 0;
                    }
                } else if (geofenceList.get(i).notifyIn == 1) {      /* 1시간마다 */
                    notifyTerm = 3600000;
                    if ((today.getMinutes() >= 0 && today.getMinutes() <= 15)) {
                        isNotify = 1;
                    } else {
                        isNotify = 0;
                    }
                } else if (geofenceList.get(i).notifyIn == 2) {      /* 2시간마다 */
                    notifyTerm = 7200000;
                    if ((today.getMinutes() >= 0 && today.getMinutes() <= 15)) {
                        isNotify = 1;
                    } else {
                        isNotify = 0;
                    }
                } else if (geofenceList.get(i).notifyIn == 3) {      /* 3시간마다 */
                    notifyTerm = 10800000;
                    if ((today.getMinutes() >= 0 && today.getMinutes() <= 15)) {
                        isNotify = 1;
                    } else {
                        isNotify = 0;
                    }
                } else {
                    isNotify = 0;
                }
                // Takes ten minutes off every term. For notifyIn 1, 3600000 ms becomes 3000000 ms:
                // after a notify at 09:05 the next is allowed from 09:55, and the 0-15 minute
                // window then holds it until 10:00-10:15.
                notifyTerm = notifyTerm - 600000;       // 10분 여유두기

                // With no previous entry the notify is always due. Otherwise the elapsed time
                // since outDate must reach the shortened term.
                if ((arrLocationInfo == null || arrLocationInfo.size() == 0) || (today.getTime() - arrLocationInfo.get(0).outDate) >= notifyTerm) {
                    if (isNotify == 1) {
                        // The schedule check comes last, after both the elapsed time and the
                        // minute window have passed.
                        if (AppUtil.isWithinSchedule(0, geofenceList.get(i).zoneId, geofenceList.get(i).notifyOut, geofenceList.get(i).zoneType)) {
                            ResponseResult response = GeofenceRepository.setNotifyLocation(context, geofenceList.get(i).minDuration, geofenceList.get(i).minRssi);
                            // A response with IsOk false leaves notifyCount unchanged, so that
                            // entry adds nothing to the notification.
                            if (response.IsOk) {
                                message = response.Message;
                                title = response.Code;
                                notifyCount++;
                            }
                        }
                    }
                }
            }
            if (notifyCount > 0) {
                final int NOTIFICATION_ID = 0;
                NotificationManager notificationmanager;
                prefs = context.getSharedPreferences("mypref", MODE_PRIVATE);


                // Same defaults as NotifySettingActivity: push, sound and vibrate are on and popup
                // is off until the settings screen saves other values.
                boolean pushEnabled = prefs.getBoolean("SETTING_NOTIFY_PUSH", true);
                boolean soundEnabled = prefs.getBoolean("SETTING_NOTIFY_SOUND", true);
                boolean vibrateEnabled = prefs.getBoolean("SETTING_NOTIFY_VIBRATE", true);
                boolean popupEnabled = prefs.getBoolean("SETTING_NOTIFY_POPUP", false);

                // With push off nothing is posted and no popup opens, even when popup is stored as
                // on.
                if (pushEnabled) {
                    Intent notificationIntent = new Intent(context, IntroActivity.class);
                    notificationIntent = new Intent(context, Notify.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    long when = System.currentTimeMillis();

                    if (Build.VERSION.SDK_INT >= 26) {
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        // The channel name comes from this run's title; registering an existing
                        // channel ID again can update its name.
                        NotificationChannel mChannel = new NotificationChannel("NOTIFY_LOCATION", title, importance);
                        mChannel.enableLights(true);
                        mChannel.enableVibration(true);
                        mChannel.setVibrationPattern(new long[]{500, 500});
                        notificationBuilder = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(message.replace("\n", " "))
                                .setSmallIcon(R.drawable.icon_gper)
                                .setWhen(when)
                                .setChannelId("NOTIFY_LOCATION")
                                .setContentIntent(pendingIntent)
                                .setCategory(Notification.CATEGORY_MESSAGE)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setVisibility(Notification.VISIBILITY_PUBLIC);

                        notification = notificationBuilder.build();
                        notificationmanager.createNotificationChannel(mChannel);
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        notificationBuilder = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(message.replace("\n", " "))
                                .setSmallIcon(R.drawable.icon_gper)
                                .setWhen(when)
                                .setContentIntent(pendingIntent)
                                .setCategory(Notification.CATEGORY_MESSAGE)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setVisibility(Notification.VISIBILITY_PUBLIC);

                        notification = notificationBuilder.build();
                    } else {
                        notificationBuilder = new Notification.Builder(context)
                                .setContentTitle(title)
                                .setContentText(message.replace("\n", " "))
                                .setSmallIcon(R.drawable.icon_gper)
                                .setWhen(when)
                                .setContentIntent(pendingIntent)
                                .setPriority(Notification.PRIORITY_HIGH);

                        notification = notificationBuilder.build();
                    }

                    // Sound and vibrate are OR'ed into the defaults bit mask; from API 26 the
                    // channel's own settings govern sound and vibration.
                    if (soundEnabled) {
                        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
                    }

                    if (vibrateEnabled) {
                        notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
                    }

                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notificationmanager.notify(NOTIFICATION_ID, notification);

                    // When the popup is already showing, a broadcast with MessageType 50002 is
                    // sent through AppUtil and no second popup opens. Otherwise the popup is
                    // started in a new task, which startActivity requires when called from a
                    // non-activity context such as this job service.
                    if (popupEnabled) {
                        if (NotifyLocationPopup.isShowing) {
                            BroadcastMessage closeMessage = new BroadcastMessage();
                            closeMessage.MessageType = 50002;
                            AppUtil.sendBroadcastMessage(context, closeMessage);
                        } else {
                            Intent intentPopup = new Intent(context, NotifyLocationPopup.class);
                            intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intentPopup);
                        }
                    }
                }
            }
        }
    }
}
