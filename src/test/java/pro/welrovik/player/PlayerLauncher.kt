package pro.welrovik.player

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.welrovik.KvFallback
import pro.welrovik.R
import pro.welrovik.player.PlayerHost.shown
import pro.welrovik.player.PlayerHost.text
import standins.StandIns

/**
 * The start (README): does the host app's part and no more. It starts the stand-ins, signs in and
 * warms the play token, registers the device's decoders, builds the Intent from -Dplay.* as the app
 * does, runs the screen for -Dplay.seconds, then prints what it shows and what the stand-ins received.
 * Left out of the plain test run: mvn -B test -Dtest=PlayerLauncher -Dplay.url=...
 */
@RunWith(RobolectricTestRunner::class)
class PlayerLauncher {
    private fun prop(name: String) = System.getProperty("play.$name")?.takeIf { it.isNotEmpty() }

    private fun list(name: String) = prop(name)?.split(",")?.toTypedArray()

    @Test
    fun play() {
        PlayerHost.signIn()
        PlayerHost.registerDecoders()
        val a = PlayerHost.launch(PlayerHost.intent(prop("url"), prop("title"), prop("name"),
            prop("tv").toBoolean(), list("headers"), list("quality"))).get()
        PlayerHost.pump((prop("seconds") ?: "10").toLong() * 1000) { a.isFinishing }

        val out = StringBuilder("--- the screen\n")
        fun line(label: String, id: Int) {
            if (shown(a, id)) out.append(label).append(": ").append(text(a, id)).append('\n')
        }
        line("title", R.id.kv_title)
        line("name", R.id.kv_name)
        line("clock", R.id.kv_clock)
        line("time", R.id.kv_time_now)
        line("duration", R.id.kv_time_end)
        line("end", R.id.kv_clock_end)
        out.append("state: ").append(if (PlayerHost.player(a).playWhenReady) "playing" else "paused")
            .append(if (shown(a, R.id.kv_loader)) ", spinner" else "")
            .append(if (shown(a, R.id.kv_panel)) ", panel shown" else ", panel hidden").append('\n')
        val buttons = listOf(R.id.kv_btn_audio, R.id.kv_btn_subs, R.id.kv_btn_quality, R.id.kv_btn_more).filter {
            val v = a.findViewById<View>(it)
            v.visibility == View.VISIBLE && (v.parent as View).visibility == View.VISIBLE
        }
        out.append("buttons: ").append(buttons.joinToString { text(a, it) }).append('\n')
        line("subtitles", R.id.kv_subs)
        if (shown(a, R.id.kv_select)) {
            out.append("menu ").append(text(a, R.id.kv_select_title)).append(": ").append(PlayerHost.rows(a)).append('\n')
        }
        if (a.isFinishing) out.append("closed; KvFallback.consume(): ").append(KvFallback.consume()).append('\n')
        out.append("--- the stand-ins received\n")
        StandIns.requests.forEach { out.append("request ").append(it).append('\n') }
        StandIns.reports.forEach { out.append("report ").append(it).append('\n') }
        println(out)
        PlayerHost.closeAll()
    }
}
