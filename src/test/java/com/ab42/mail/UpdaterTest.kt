/*
 * Tests update checks against a local server that serves a folder of files. A manual check opened
 * through MainActivity with EXTRA_UPDATE either offers a newer apk and hands the downloaded file
 * to an installer intent, or announces that there is nothing newer. A background job posts a
 * notification when a check is due. Versions come from file names of the form ab42mail-X.apk and
 * are compared with the app's 1.0.
 */
package com.ab42.mail

import android.app.NotificationManager
import android.content.Intent
import com.ab42.mail.core.UpdateJobService
import com.ab42.mail.core.Updater
import com.ab42.mail.ui.MainActivity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Updates against the stand-in of the cloud-folder API (stubs/UpdateServer.java); the app is version 1.0. */
class UpdaterTest : AppCase() {
    /** Serves a folder with these files (name to text) as the update source. */
    private fun serve(vararg files: Pair<String, String>) {
        // Each call serves a fresh temporary folder, so no files carry over between tests.
        val dir = Files.createTempDirectory("upd").toFile()
        files.forEach { (name, text) -> File(dir, name).writeText(text) }
        // The server address is published as the system property ab42mail.update.api before any
        // screen opens.
        System.setProperty("ab42mail.update.api", UpdateServer.start(dir, 0))
    }

    private fun openWithUpdate(): MainActivity {
        // The notification permission is granted before MainActivity opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        return open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_UPDATE, true))
    }

    @Test
    fun manualCheckShowsNewerVersionAndInstallsIt() {
        // 0.9 is older than the app and is ignored. The notes file starts with a byte order mark
        // and ends with a newline, and the dialog must show neither.
        serve("ab42mail-0.9.apk" to "old", "ab42mail-1.2.apk" to "APK 1.2", "ab42mail-1.2.txt" to "\uFEFFНовое: умная папка\n")
        val a = openWithUpdate()
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Доступна версия 1.2" }
        assertEquals("Новое: умная папка", shadowOf(dialog).message)

        press()
        // The download runs in the background, so the test waits for the installer intent to be
        // started.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The apk is saved under filesDir/update, named after its version.
        val apk = File(app.filesDir, "update/1.2.apk")
        assertEquals("APK 1.2", apk.readText())
        // Reading the intent's URI through the content resolver gives the same bytes as the saved
        // file.
        assertEquals("APK 1.2", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }

    @Test
    fun manualCheckSaysThereIsNoUpdate() {
        // 1.0 equals the app's version, so it does not count as newer.
        serve("ab42mail-0.9.apk" to "old", "ab42mail-1.0.apk" to "same")
        openWithUpdate()
        waitUntil { said("Обновлений нет") }
    }

    @Test
    fun jobPostsNotificationWhenDue() {
        serve("ab42mail-2.0.apk" to "APK 2.0")
        // Automatic checks are on, and a last check time of zero makes a check due at once.
        Updater.auto = true
        Updater.lastCheck = 0
        val service = Robolectric.buildService(UpdateJobService::class.java).create().get()
        // true means the job keeps working in the background after onStartJob returns.
        assertTrue(service.onStartJob(null))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("Доступна версия 2.0", n.extras.getString("android.title"))
        // Tapping the notification opens MainActivity with EXTRA_UPDATE, which is the manual-check
        // path tested above.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_UPDATE, false))
        // Only once in three days
        assertEquals(false, service.onStartJob(null))
    }
}
