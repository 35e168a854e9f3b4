package pro.welrovik.player

import android.app.Application
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.webkit.CookieManager
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.PlayerView
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import pro.welrovik.PlayToken
import pro.welrovik.R
import standins.StandIns

/** The host app's part, for the tests and PlayerLauncher: stand-ins, sign-in, decoders, Intent, looper. */
object PlayerHost {
    const val MASTER = "http://media-host.example:8080/master.m3u8"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-ins, signs in as the app's web view does and warms the play token. */
    fun signIn() {
        StandIns.start()
        CookieManager.getInstance().setCookie("https://service.example", "kv_session=signed-in")
        PlayToken.warm(app)
        waitFor { PlayToken.current(app) }
    }

    /** Waits, in real time, for what the stand-ins' or PlayToken's threads bring. */
    fun <T> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) get()?.let { return it } ?: Thread.sleep(20)
        throw AssertionError("timed out")
    }

    /** The device's decoders: AAC and AVC codecs that consume their input. */
    fun registerDecoders() {
        MediaCodecUtil.clearDecoderInfoCache()
        val aac = "c2.android.aac.decoder"
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(aac).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build()).build())
        ShadowMediaCodec.addDecoder(aac, ShadowMediaCodec.CodecConfig(64 * 1024, 2048) { input, out ->
            input.position(input.limit())
            out.put(ByteArray(out.remaining()))
        })
        val avc = "c2.android.avc.decoder"
        val level = MediaCodecInfo.CodecProfileLevel().apply {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
            this.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(avc).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(arrayOf(level))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
        ShadowMediaCodec.addDecoder(avc, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, _ ->
            input.position(input.limit())
        })
    }

    /** The Intent as the app builds it. */
    fun intent(url: String?, title: String? = null, name: String? = null, tv: Boolean = false,
               headers: Array<String>? = null, quality: Array<String>? = null): Intent {
        val i = Intent(app, GGPlayerActivity::class.java)
        url?.let { i.data = Uri.parse(it) }
        title?.let { i.putExtra("kv_title", it) }
        name?.let { i.putExtra("kv_name", it) }
        if (tv) i.putExtra("kv_tv", true)
        headers?.let { i.putExtra("headers", it) }
        quality?.let { i.putExtra("kv_quality", it) }
        return i
    }

    private val launched = ArrayList<ActivityController<GGPlayerActivity>>()

    fun launch(intent: Intent): ActivityController<GGPlayerActivity> =
        Robolectric.buildActivity(GGPlayerActivity::class.java, intent).setup().also { launched.add(it) }

    /** Signs in, registers the decoders and opens the stand-in title, playing. */
    fun open(tv: Boolean = false, url: String = MASTER, quality: Array<String>? = null): ActivityController<GGPlayerActivity> {
        signIn()
        registerDecoders()
        val c = launch(intent(url, "Title", "Name", tv = tv, quality = quality))
        pump(10_000) { player(c.get()).isPlaying && player(c.get()).currentPosition > 500 }
        return c
    }

    fun player(a: GGPlayerActivity): Player = a.findViewById<PlayerView>(R.id.kv_video).player!!

    /** Runs the main looper for [ms] of its time, or until [until] holds, letting the loader threads work. */
    fun pump(ms: Long, until: () -> Boolean = { false }): Boolean {
        var left = ms
        while (left > 0) {
            if (until()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
            left -= 50
        }
        return until()
    }

    /** Closes what the test launched, so that no player goes on loading into the next test. */
    fun closeAll() {
        for (c in launched) if (!c.get().isDestroyed) c.pause().stop().destroy()
        launched.clear()
    }

    fun key(a: GGPlayerActivity, code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** [times] taps on [v] at [x] (a share of its width), 100 ms apart: two make a double tap. */
    fun tap(v: View, x: Float, times: Int = 1) {
        val t = SystemClock.uptimeMillis()
        for (i in 0 until times) for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, action, v.width * x, v.height / 2f, 0))
        }
    }

    fun text(a: GGPlayerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    fun shown(a: GGPlayerActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** The open menu's rows, a selected one marked " ✓". */
    fun rows(a: GGPlayerActivity): List<String> {
        val list = a.findViewById<LinearLayout>(R.id.kv_select_list)
        return (0 until list.childCount).map {
            val row = list.getChildAt(it) as ViewGroup
            (row.getChildAt(0) as TextView).text.toString() + if (row.childCount > 1) " ✓" else ""
        }
    }

    fun pick(a: GGPlayerActivity, title: String) {
        val list = a.findViewById<LinearLayout>(R.id.kv_select_list)
        list.getChildAt(rows(a).indexOfFirst { it.removeSuffix(" ✓") == title }).performClick()
    }

    fun assertNear(expected: Long, actual: Long, slack: Long = 300) =
        assertTrue("expected about $expected, was $actual", abs(expected - actual) <= slack)
}
