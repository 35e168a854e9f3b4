package pro.welrovik.player

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.welrovik.R
import pro.welrovik.player.PlayerHost.assertNear
import pro.welrovik.player.PlayerHost.key
import pro.welrovik.player.PlayerHost.player
import pro.welrovik.player.PlayerHost.pump
import pro.welrovik.player.PlayerHost.shown
import pro.welrovik.player.PlayerHost.tap
import pro.welrovik.player.PlayerHost.text

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    @After
    fun closeAll() = PlayerHost.closeAll()

    // Job 4: play/pause button, single and double taps, scrubbing, back.
    @Test
    fun touch() {
        val a = PlayerHost.open().get()
        val p = player(a)
        val button = a.findViewById<View>(R.id.kv_playpause)
        // open waits until playing, so the first click pauses and the second resumes.
        button.performClick()
        assertFalse(p.playWhenReady)
        button.performClick()
        assertTrue(p.playWhenReady)

        val touch = a.findViewById<View>(R.id.kv_touch)
        tap(touch, 0.5f)
        // Gives the main looper 400 ms to act on the lone tap before the panel is checked. Taps
        // from tap() are 100 ms apart, so an immediate second tap would count as a double.
        pump(400)
        // open leaves the panel shown, so the first lone tap hides it and the second shows it
        // again.
        assertFalse(shown(a, R.id.kv_panel))
        tap(touch, 0.5f)
        pump(400)
        assertTrue(shown(a, R.id.kv_panel))

        var pos = p.currentPosition
        // Worked numbers: four taps at 90% of the width must move 20 s ahead and label "+20 sec".
        // Two at 10% must move back 10 s, within the default 300 ms slack.
        tap(touch, 0.9f, 4)
        assertNear(pos + 20_000, p.currentPosition)
        assertEquals("+20 sec   ▶▶▶", text(a, R.id.kv_fwd))
        pos = p.currentPosition
        tap(touch, 0.1f, 2)
        assertNear(pos - 10_000, p.currentPosition)
        assertEquals("◀◀◀   -10 sec", text(a, R.id.kv_rew))
        assertTrue(shown(a, R.id.kv_rew))
        // After the leftward taps only the rewind label is left visible.
        assertFalse(shown(a, R.id.kv_fwd))
        // A double tap in the middle pauses rather than seeks.
        tap(touch, 0.5f, 2)
        assertFalse(p.playWhenReady)

        val bar = a.findViewById<View>(R.id.kv_bar)
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // DOWN, MOVE and UP share one timestamp at half the bar's width. The position must
            // then land within 5 s of half the duration.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.width * 0.5f, bar.height / 2f, 0))
        }
        assertNear(p.duration / 2, p.currentPosition, 5_000)

        a.findViewById<View>(R.id.kv_back).performClick()
        assertTrue(a.isFinishing)
    }

    // Job 5: media keys always; D-pad while the panel is hidden; back and escape close a menu.
    @Test
    fun keys() {
        val a = PlayerHost.open().get()
        val p = player(a)
        key(a, KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(p.playWhenReady)
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(p.playWhenReady)
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(p.playWhenReady)
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(p.playWhenReady)
        var pos = p.currentPosition
        // Fast-forward adds 20 s, and the rewind that follows brings the position back to where it
        // was.
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertNear(pos + 20_000, p.currentPosition)
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND)
        assertNear(pos, p.currentPosition)

        val touch = a.findViewById<View>(R.id.kv_touch)
        // A lone tap hides the panel. D-pad keys are checked only while it is hidden, because a
        // key also shows the panel.
        fun hide() { tap(touch, 0.5f); pump(400); assertFalse(shown(a, R.id.kv_panel)) }
        hide()
        // DPAD_CENTER toggles playback and brings the panel back, hence hide() before every key.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(p.playWhenReady)
        assertTrue(shown(a, R.id.kv_panel))
        hide()
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(p.playWhenReady)
        hide()
        pos = p.currentPosition
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertNear(pos + 20_000, p.currentPosition)
        hide()
        pos = p.currentPosition
        key(a, KeyEvent.KEYCODE_DPAD_LEFT)
        assertNear(pos - 20_000, p.currentPosition)
        hide()
        pos = p.currentPosition
        // DPAD_DOWN only shows the panel: no pause and no seek.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(shown(a, R.id.kv_panel))
        assertTrue(p.playWhenReady)
        assertNear(pos, p.currentPosition)

        // Both keys must close the menu opened by the more button without finishing the activity.
        for (code in intArrayOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE)) {
            a.findViewById<View>(R.id.kv_btn_more).performClick()
            assertTrue(shown(a, R.id.kv_select))
            key(a, code)
            assertFalse(shown(a, R.id.kv_select))
        }
        assertFalse(a.isFinishing)
    }

    // Job 6: times, spinner, pause badge and icon, the panel hiding after 5 s while playing only.
    @Test
    fun timeAndState() {
        val a = PlayerHost.open().get()
        val p = player(a)
        val button = a.findViewById<ImageButton>(R.id.kv_playpause)
        // Pausing freezes the position, so the time text can be predicted.
        button.performClick()
        val s = p.currentPosition / 1000
        // kv_time_now is HH:MM:SS; the pattern assumes the position is still under a minute.
        assertEquals(String.format("00:00:%02d", s), text(a, R.id.kv_time_now))
        assertEquals("00:01:15 - Осталось 1 мин", text(a, R.id.kv_time_end))
        assertTrue(shown(a, R.id.kv_paused))
        // Robolectric's shadow tells which drawable resource the button shows.
        assertEquals(R.drawable.kv_ic_play, shadowOf(button.drawable).createdFromResId)
        // Without kv_tv both clocks stay hidden; the TV test in MenusTest shows them.
        assertFalse(shown(a, R.id.kv_clock))
        assertFalse(shown(a, R.id.kv_clock_end))
        // While paused, the panel is still shown after 6 s.
        pump(6_000)
        assertTrue(shown(a, R.id.kv_panel))

        button.performClick()
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // A 20 s jump forward lands where nothing is loaded yet, so the player buffers and the
        // spinner shows.
        assertEquals(Player.STATE_BUFFERING, p.playbackState)
        assertTrue(shown(a, R.id.kv_loader))
        assertFalse(shown(a, R.id.kv_paused))
        assertEquals(R.drawable.kv_ic_pause, shadowOf(button.drawable).createdFromResId)
        assertTrue(pump(10_000) { p.isPlaying })
        assertFalse(shown(a, R.id.kv_loader))
        assertEquals("00:01:15", text(a, R.id.kv_time_end))
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY)
        // After the key, the panel must still be up at 4.5 s and gone by 5.5 s, bracketing the 5 s
        // hide.
        pump(4_500)
        assertTrue(shown(a, R.id.kv_panel))
        pump(1_000)
        assertFalse(shown(a, R.id.kv_panel))
    }
}
