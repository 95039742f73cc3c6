/*
 * Runs a periodic mail check through JobScheduler. schedule() registers or cancels one persisted
 * periodic job under a fixed id, based on the check interval and on whether any accounts exist.
 * onStartJob then runs the check on a background thread. With wifiOnly set, the job requires an
 * unmetered network, and onStartJob also skips the check unless the active network is Wi‑Fi or
 * Ethernet.
 */
package com.ab42.mail.work

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ab42.mail.core.AccountStore
import com.ab42.mail.core.Log
import com.ab42.mail.core.Prefs
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Периодическая проверка почты по расписанию JobScheduler.
 * Раз в interval минут проверяет все включённые ящики и зовёт уведомление.
 */
class CheckJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob is called on the main thread, so the network check moves to its own thread;
        // returning true below keeps the job open until jobFinished is called.
        thread {
            try {
                if (!Prefs.wifiOnly || onWifi(this)) MailSync.checkAll(this, notify = true)
            } catch (e: Exception) {
                Log.error("Фоновая проверка", e)
            }
            // Reached after failures too, because the catch only logs; false means no retry or
            // backoff for this run.
            jobFinished(params, false)
        }
        return true
    }

    /**
     * Returning true asks the system to reschedule; the running thread is not interrupted.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 4201

        fun onWifi(ctx: Context): Boolean {
            val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            // Ethernet counts as Wi‑Fi here.
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }

        /** Ставит или снимает задание по текущим настройкам. */
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            val minutes = Prefs.checkInterval
            // An interval of zero or less, or no accounts, removes any existing job.
            if (minutes <= 0 || AccountStore.accounts.isEmpty()) {
                js.cancel(JOB_ID)
                return
            }
            // Scheduling under the same JOB_ID replaces the previous job. The period is at least
            // 15 minutes: for example, 5 becomes 15 * 60000 = 900000 ms.
            val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, CheckJobService::class.java))
                .setRequiredNetworkType(
                    if (Prefs.wifiOnly) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
                )
                .setPeriodic(max(15, minutes) * 60_000L)   // минимум 15 мин по правилам Android
                .setPersisted(true)
                .build()
            // Scheduling errors are only logged.
            try {
                js.schedule(job)
            } catch (e: Exception) {
                Log.error("Расписание проверки", e)
            }
        }
    }
}
