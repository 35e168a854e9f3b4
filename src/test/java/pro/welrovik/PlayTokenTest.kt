package pro.welrovik

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.welrovik.player.PlayerHost.app
import pro.welrovik.player.PlayerHost.assertNear
import pro.welrovik.player.PlayerHost.waitFor
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class PlayTokenTest {
    private fun fetches() = StandIns.requests.count { it.path == "/api/auth/play-token" }

    /** Forgets the token in memory, as a new process would. */
    private fun forget() = PlayToken::class.java.getDeclaredField("mem").run { isAccessible = true; set(null, null) }

    // Job 3: nothing without a session; fetched, kept in memory and prefs; refreshed near expiry.
    @Test
    fun fetchesKeepsAndRefreshesTheToken() {
        StandIns.start()
        forget()
        CookieManager.getInstance().removeAllCookies(null)
        val before = fetches()
        assertNull(PlayToken.current(app))
        Thread.sleep(500)
        assertEquals(before, fetches())

        CookieManager.getInstance().setCookie("https://service.example", "kv_session=signed-in")
        val token = waitFor { PlayToken.current(app) }
        assertEquals(StandIns.tokens.last(), token)
        val prefs = app.getSharedPreferences("kv_storage", 0)
        assertEquals(token, prefs.getString("play_token", null))
        val now = System.currentTimeMillis() / 1000
        assertNear(now + 12 * 3600, prefs.getLong("play_token_exp", 0), 60)
        val fetched = fetches()
        assertEquals(token, PlayToken.current(app))
        Thread.sleep(300)
        assertEquals(fetched, fetches())

        // One hour left, read back from prefs: the old token is returned and a new one is fetched.
        prefs.edit().putLong("play_token_exp", now + 3600).commit()
        forget()
        assertEquals(token, PlayToken.current(app))
        val fresh = waitFor { PlayToken.current(app).takeIf { it != token } }
        assertNotEquals(token, fresh)
        assertEquals(StandIns.tokens.last(), fresh)
    }
}
