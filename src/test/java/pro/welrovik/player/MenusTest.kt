package pro.welrovik.player

import android.view.KeyEvent
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.welrovik.R
import pro.welrovik.player.PlayerHost.MASTER
import pro.welrovik.player.PlayerHost.assertNear
import pro.welrovik.player.PlayerHost.intent
import pro.welrovik.player.PlayerHost.launch
import pro.welrovik.player.PlayerHost.pick
import pro.welrovik.player.PlayerHost.player
import pro.welrovik.player.PlayerHost.pump
import pro.welrovik.player.PlayerHost.rows
import pro.welrovik.player.PlayerHost.shown
import pro.welrovik.player.PlayerHost.text

@RunWith(RobolectricTestRunner::class)
class MenusTest {
    /** A title with subtitles alone: one menu. */
    private val ONE = "http://media-host.example:8080/one.m3u8"

    @After
    fun closeAll() = PlayerHost.closeAll()

    /**
     * Language of the first format in the first selected group of that type. It is null while none
     * is selected, which lets pump keep waiting.
     */
    private fun selected(p: Player, type: Int) =
        p.currentTracks.groups.firstOrNull { it.type == type && it.isSelected }?.getTrackFormat(0)?.language

    /**
     * The 100 ms pump lets the menu be built. The title check fails the test if the wrong menu
     * opened.
     */
    private fun open(a: GGPlayerActivity, button: Int, title: String) {
        a.findViewById<View>(button).performClick()
        pump(100)
        assertEquals(title, text(a, R.id.kv_select_title))
    }

    // Job 7: original first, then the dub, picked by default once; a row switches the audio.
    @Test
    fun audio() {
        val a = PlayerHost.open().get()
        val p = player(a)
        // The Russian dub is selected by default once playback starts.
        assertTrue(pump(10_000) { selected(p, C.TRACK_TYPE_AUDIO) == "ru" })
        open(a, R.id.kv_btn_audio, "Озвучка")
        // The original is listed first even though the dub is the one selected.
        assertEquals(listOf("Original", "Русский дубляж ✓"), rows(a))
        pick(a, "Original")
        assertTrue(pump(10_000) { selected(p, C.TRACK_TYPE_AUDIO) == "en" })
        // One more second checks that the default does not take the dub back after the user's
        // pick.
        pump(1_000)
        assertEquals("en", selected(p, C.TRACK_TYPE_AUDIO))
    }

    // Job 8: text starts off; a track shows its cues in kv_subs; "Выключены" hides them.
    @Test
    fun subtitles() {
        val a = PlayerHost.open().get()
        val p = player(a)
        // Text tracks start disabled as a track type.
        assertTrue(C.TRACK_TYPE_TEXT in p.trackSelectionParameters.disabledTrackTypes)
        open(a, R.id.kv_btn_subs, "Субтитры")
        assertEquals(listOf("Выключены ✓", "Русские", "English"), rows(a))
        pick(a, "Русские")
        // Waits for the first cue, "Раз", to be shown in kv_subs.
        assertTrue(pump(10_000) { text(a, R.id.kv_subs) == "Раз" && shown(a, R.id.kv_subs) })
        open(a, R.id.kv_btn_subs, "Субтитры")
        assertEquals(listOf("Выключены", "Русские ✓", "English"), rows(a))
        pick(a, "Выключены")
        assertFalse(shown(a, R.id.kv_subs))
        // Choosing "Выключены" disables the text type again rather than only hiding the view.
        assertTrue(C.TRACK_TYPE_TEXT in p.trackSelectionParameters.disabledTrackTypes)
    }

    // Job 9: the external ladder switches the source and keeps position and pause.
    @Test
    fun qualityLadder() {
        // The launch URL equals the 720p rung, which is why that row is the selected one.
        val a = PlayerHost.open(url = "$MASTER?q=720", quality = arrayOf("720p", "$MASTER?q=720", "360p", "$MASTER?q=360")).get()
        val p = player(a)
        a.findViewById<View>(R.id.kv_playpause).performClick()
        pump(500)
        val pos = p.currentPosition
        open(a, R.id.kv_btn_quality, "Качество")
        assertEquals(listOf("720p ✓", "360p"), rows(a))
        pick(a, "360p")
        // The pick swaps the media item at once, before any pumping.
        assertEquals("$MASTER?q=360", p.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(pump(10_000) { p.playbackState == Player.STATE_READY })
        assertFalse(p.playWhenReady)
        // After the switch the player is ready, still paused and within 300 ms of the old
        // position.
        assertNear(pos, p.currentPosition)
    }

    // Job 9: without a ladder, "Авто" and the in-stream levels; a level is fixed until "Авто".
    @Test
    fun qualityLevels() {
        // No kv_quality extra is given, so the menu lists "Авто" and the stream's own levels.
        val a = PlayerHost.open(tv = true).get()
        val p = player(a)
        open(a, R.id.kv_btn_quality, "Качество")
        assertEquals(listOf("Авто ✓", "720p", "360p"), rows(a))
        pick(a, "720p")
        assertEquals("720P", text(a, R.id.kv_btn_quality))
        // A fixed level is held as exactly one video override, and "Авто" below removes it.
        assertEquals(1, p.trackSelectionParameters.overrides.keys.count { it.type == C.TRACK_TYPE_VIDEO })
        open(a, R.id.kv_btn_quality, "Качество")
        assertEquals(listOf("Авто", "720p ✓", "360p"), rows(a))
        pick(a, "Авто")
        assertEquals("AUTO", text(a, R.id.kv_btn_quality))
        assertTrue(p.trackSelectionParameters.overrides.keys.none { it.type == C.TRACK_TYPE_VIDEO })
    }

    // Job 10: the phone's "Настройки" lists the menus; with one menu, that menu opens at once.
    @Test
    fun more() {
        val a = PlayerHost.open().get()
        assertTrue(shown(a, R.id.kv_pill_more))
        open(a, R.id.kv_btn_more, "Настройки")
        // Picking a row in this list replaces the menu in place with that menu.
        assertEquals(listOf("Качество", "Озвучка", "Субтитры"), rows(a))
        pick(a, "Субтитры")
        pump(100)
        assertEquals("Субтитры", text(a, R.id.kv_select_title))
        PlayerHost.closeAll()

        // It reuses the sign-in and decoders already set up by open, and builds the intent without
        // a title or name.
        val b = launch(intent(ONE)).get()
        assertTrue(pump(10_000) { player(b).playbackState == Player.STATE_READY })
        // With only a subtitles menu for this title, the more button opens it directly.
        open(b, R.id.kv_btn_more, "Субтитры")
        assertEquals(listOf("Выключены ✓", "Русские"), rows(b))
    }

    // Job 14: TV clocks, only the buttons that apply, the quality label, hiding after 3 s.
    @Test
    fun tv() {
        // A TV launch with the ONE title and a ladder whose launch URL equals the 720p rung.
        val a = PlayerHost.open(tv = true, url = "$ONE?q=720", quality = arrayOf("720p", "$ONE?q=720", "360p", "$ONE?q=360")).get()
        pump(600)
        assertTrue(text(a, R.id.kv_clock).matches(Regex("\\d\\d:\\d\\d")))
        assertTrue(text(a, R.id.kv_clock_end).matches(Regex("Конец в \\d\\d:\\d\\d")))
        assertTrue(shown(a, R.id.kv_pill_right))
        // ONE brings no audio menu, so that button stays hidden while subtitles and quality show.
        assertFalse(shown(a, R.id.kv_btn_audio))
        assertTrue(shown(a, R.id.kv_btn_subs))
        assertTrue(shown(a, R.id.kv_btn_quality))
        assertEquals("720P", text(a, R.id.kv_btn_quality))
        PlayerHost.key(a, KeyEvent.KEYCODE_MEDIA_PLAY)
        // On TV the panel stays through 2.5 s after the key and is gone by 3.5 s, against 5 s on
        // the phone.
        pump(2_500)
        assertTrue(shown(a, R.id.kv_panel))
        pump(1_000)
        assertFalse(shown(a, R.id.kv_panel))
    }
}
