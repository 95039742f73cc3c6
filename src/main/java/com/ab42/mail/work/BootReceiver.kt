package com.ab42.mail.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** После перезагрузки возвращаем расписание проверки и push. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CheckJobService.schedule(context)
        PushService.apply(context)
    }
}
