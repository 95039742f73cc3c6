package com.ab42.mail

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start of the app, not a test (surefire's patterns leave it out): `mvn -B -q test -Dtest=Start`.
 * Robolectric creates App from the manifest, the launcher activity opens as Android opens it, and
 * what the screen shows is printed; a picture of it goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        println("== Экран: ${activity.javaClass.simpleName}")
        print(content)
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { d ->
            val s = shadowOf(d)
            println("== Диалог: ${s.title}")
            s.message?.let { println("  $it") }
            d.listView?.adapter?.let { a -> for (i in 0 until a.count) println("  - ${a.getItem(i)}") }
            for (b in listOf(-1, -3, -2)) d.getButton(b)?.takeIf { it.text.isNotEmpty() }?.let { println("  [${it.text}]") }
        }

        val bitmap = Bitmap.createBitmap(content.width.coerceAtLeast(1), content.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        content.draw(android.graphics.Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Снимок экрана: ${png.absolutePath}")
    }

    // Видимые тексты по порядку: кнопки, строки, строка состояния; строки списков — через адаптер
    private fun print(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is android.widget.Button -> println("[${v.text}]")
            is TextView -> if (v.text.isNotEmpty()) println(v.text)
            is AbsListView -> for (i in 0 until (v.adapter?.count ?: 0)) {
                val row = v.adapter.getView(i, null, v)
                println("  • " + ((row as? TextView)?.text ?: row.contentDescription))
            }
            is ViewGroup -> for (i in 0 until v.childCount) print(v.getChildAt(i))
        }
    }
}
