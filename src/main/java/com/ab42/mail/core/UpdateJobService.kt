/*
 * Runs an update check as a scheduled background job and posts a notification when the check
 * returns an update.
 */
package com.ab42.mail.core

import android.app.job.JobParameters
import android.app.job.JobService

/** JobScheduler-задача: фоновая проверка обновлений. */
class UpdateJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        // Returning false tells the scheduler that no work is pending.
        if (!Updater.due) return false
        Thread {
            try {
                Updater.check(this)?.let { Updater.notifyAvailable(this, it) }
            } catch (e: Exception) {
                Log.error("Фоновая проверка обновлений", e)
            }
            jobFinished(params, false)
        }.start()
        // Returning true keeps the job running until the thread calls jobFinished, whether the
        // check succeeds or fails.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true
}
