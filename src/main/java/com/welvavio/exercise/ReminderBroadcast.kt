/*
 * Turns each reminder alarm into one notification in the "reminder" channel, using the alarm's
 * weekday as the notification id.
 */
package com.welvavio.exercise

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

/**
 * Receives the weekday alarms that DetailActivity schedules (extra "day") and reminds the user to
 * work out; tapping the notification opens the app.
 */
class ReminderBroadcast : BroadcastReceiver() {
    private val channelId = "reminder"

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel id that already exists changes nothing but its name, so doing
            // it on every alarm is harmless; on O and later a notification with no registered
            // channel is not shown.
            manager.createNotificationChannel(NotificationChannel(channelId,
                    context.getString(R.string.reminder_txt), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val openApp = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)
        val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.exercises)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_msg))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build()
        // Alarms for the same day replace that day's notification and different days stack; an
        // intent without the extra uses id 0.
        manager.notify(intent.getIntExtra("day", 0), notification)
    }
}
