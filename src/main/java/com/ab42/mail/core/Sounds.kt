/*
 * Resolves a sound setting to a bundled asset or a user-picked content URI and plays it, applying
 * the global switch and volume from Prefs. Assets share one lazily built SoundPool with cached
 * sample ids; plays requested before a sample finishes loading are parked until the load listener
 * fires. URIs get a new MediaPlayer each time, which releases itself when it finishes. Playback
 * and pool teardown are posted to the main looper, so they run in request order, and init must run
 * first.
 */
package com.ab42.mail.core

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Plays event sounds. A sound value is either a built-in asset file name under `sound/`,
 * `uri:` followed by a content URI of a user-chosen file, or [NONE] for silence.
 */
object Sounds {
    /**
     * Stored value meaning silence, kept apart from the empty string, which playAccount treats as
     * "use the new-mail sound".
     */
    const val NONE = "-"

    private lateinit var app: Context
    private var pool: SoundPool? = null
    private val main = Handler(Looper.getMainLooper())
    private val players = mutableListOf<MediaPlayer>()

    /** Audio files bundled in assets, grouped by the prefix before '_' and then ordered by their number. */
    val builtIn: List<String> by lazy {
        (app.assets.list("sound") ?: emptyArray())
            .filter { it.endsWith(".mp3", true) || it.endsWith(".wav", true) || it.endsWith(".ogg", true) }
            .sortedWith(compareBy(
                { it.substringBefore('_') },
                { it.substringBeforeLast('.').filter(Char::isDigit).toIntOrNull() ?: 0 },
                { it }
            ))
    }

    /** Asset name to SoundPool sample id. */
    private val loaded = HashMap<String, Int>()

    /** Sample ids that finished loading. */
    private val ready = HashSet<Int>()

    /** Samples requested before they finished loading, with the volume to play them at. */
    private val waiting = HashMap<Int, Float>()

    /**
     * Each pair is a label and the usage constant that attributes() passes to setUsage when it is
     * the value of Prefs.soundUsage.
     */
    val outputs = listOf(
        "Мультимедиа" to AudioAttributes.USAGE_MEDIA,
        "Спецвозможности" to AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
        "Системные звуки" to AudioAttributes.USAGE_ASSISTANCE_SONIFICATION,
        "Уведомления" to AudioAttributes.USAGE_NOTIFICATION,
        "Будильник" to AudioAttributes.USAGE_ALARM,
        "Звонок" to AudioAttributes.USAGE_NOTIFICATION_RINGTONE
    )

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    fun value(ev: SoundEvent): String = Prefs.sound(ev.name, ev.default)

    fun displayName(value: String): String =
        if (value != NONE && value.isNotEmpty()) {
            if (value.startsWith("uri:")) "свой файл" else value.substringBeforeLast('.')
        } else {
            "без звука"
        }

    fun play(ev: SoundEvent) {
        if (!Prefs.soundsEnabled) return
        playValue(value(ev))
    }

    fun playAccount(acc: Account) {
        if (!Prefs.soundsEnabled) return
        if (acc.sound == NONE) return
        // An empty account sound falls back to the general new-mail sound
        playValue(acc.sound.ifEmpty { value(SoundEvent.NEW_MAIL) })
    }

    /**
     * Media usage is tagged as music; every other usage is tagged as sonification.
     */
    fun attributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(Prefs.soundUsage)
            .setContentType(
                if (Prefs.soundUsage == AudioAttributes.USAGE_MEDIA) AudioAttributes.CONTENT_TYPE_MUSIC
                else AudioAttributes.CONTENT_TYPE_SONIFICATION
            )
            .build()

    /** Drops the current pool so the next sound is played with the newly chosen output. */
    fun resetOutput() {
        // Posting puts the teardown in the same queue as pending plays, so a play already queued
        // still runs on the old pool.
        main.post {
            pool?.release()
            pool = null
            loaded.clear()
            ready.clear()
            waiting.clear()
        }
    }

    /**
     * Allows at most four samples to sound at once; the pool is rebuilt only after resetOutput
     * clears it.
     */
    private fun pool(): SoundPool =
        pool ?: SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(attributes())
            .build()
            .also { p ->
                p.setOnLoadCompleteListener { sp, id, status ->
                    if (status == 0) {
                        ready.add(id)
                        // A parked request is played once, at the last volume stored for it.
                        waiting.remove(id)?.let { v -> sp.play(id, v, v, 1, 0, 1f) }
                    } else {
                        // A failed load drops the parked request, so that sound stays silent.
                        waiting.remove(id)
                    }
                }
                pool = p
            }

    fun playValue(value: String, force: Boolean = false) {
        if (!force && !Prefs.soundsEnabled) return
        if (value.isEmpty() || value == NONE) return
        // A volume setting of 75 becomes 0.75 for both channels.
        val v = Prefs.soundVolume / 100f
        main.post {
            var mp: MediaPlayer? = null
            try {
                if (!value.startsWith("uri:")) {
                    val sp = pool()
                    val id = loaded[value]
                        ?: app.assets.openFd("sound/$value").use { sp.load(it, 1) }.also { loaded[value] = it }
                    if (id in ready) {
                        sp.play(id, v, v, 1, 0, 1f)
                    } else {
                        // A second request before loading ends overwrites the stored volume rather
                        // than queueing another play.
                        waiting[id] = v
                    }
                    return@post
                }
                mp = MediaPlayer()
                mp.setAudioAttributes(attributes())
                // Strips the four-character "uri:" prefix to get the content URI.
                mp.setDataSource(app, Uri.parse(value.substring(4)))
                mp.setVolume(v, v)
                mp.setOnCompletionListener { p ->
                    p.release()
                    synchronized(players) { players.remove(p) }
                }
                mp.setOnErrorListener { p, _, _ ->
                    p.release()
                    synchronized(players) { players.remove(p) }
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called and release is not repeated.
                    true
                }
                mp.prepare()
                // The list keeps a reference to the player while it plays; it is removed in the
                // completion or error listener.
                synchronized(players) { players.add(mp) }
                mp.start()
            } catch (e: Exception) {
                // Only the MediaPlayer path creates mp, so on the asset path nothing is released
                // here.
                mp?.release()
                Log.error("Звук $value", e)
            }
        }
    }
}
