package pro.welrovik

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.welrovik.player.PlayerHost
import pro.welrovik.player.PlayerHost.MASTER
import pro.welrovik.player.PlayerHost.app
import pro.welrovik.player.PlayerHost.intent
import pro.welrovik.player.PlayerHost.launch
import pro.welrovik.player.PlayerHost.player
import pro.welrovik.player.PlayerHost.pump
import pro.welrovik.player.PlayerHost.waitFor
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class ErrorsTest {
    @After
    fun closeAll() = PlayerHost.closeAll()

    private fun reports(n: Int) = waitFor { StandIns.reports.takeIf { it.size >= n } }.map { JSONObject(it) }

    // Jobs 11 and 13: a failing rung steps down the ladder; with none lower the player reports, arms the fallback and closes.
    @Test
    fun stepsDownTheLadderThenFallsBack() {
        PlayerHost.signIn()
        PlayerHost.registerDecoders()
        StandIns.reports.clear()
        val missing = "http://media-host.example:8080/missing.m3u8"
        // The ladder is label, URL pairs, and the launch URL equals the 1080p entry. A failure
        // there should land on the next pair, 720p.
        val a = launch(intent(missing, quality = arrayOf("1080p", missing, "720p", "$MASTER?q=720", "360p", "$MASTER?q=360"))).get()
        assertTrue(pump(10_000) { player(a).isPlaying })
        assertEquals("$MASTER?q=720", player(a).currentMediaItem!!.localConfiguration!!.uri.toString())
        assertFalse(a.isFinishing)
        // single() also proves that no second, final report was sent.
        val down = reports(1).single()
        assertEquals("E_APK_QDOWN", down.getString("code"))
        // The detail format is the player error code name, the HTTP status, then an arrow and the
        // label stepped down to.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS HTTP 404 → 720p", down.getString("detail"))
        assertEquals("native_player", down.getString("scenario"))
        PlayerHost.closeAll()
        // A successful step-down leaves no fallback armed.
        assertNull(KvFallback.consume())

        StandIns.reports.clear()
        val b = launch(intent("$missing?a", quality = arrayOf("720p", "$missing?a", "360p", "$missing?b"))).get()
        assertTrue(pump(10_000) { b.isFinishing })
        val (first, last) = reports(2)
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS HTTP 404 → 360p", first.getString("detail"))
        assertEquals("E_APK_PLAYER", last.getString("code"))
        // Only the prefix is pinned; the text after ": " is free.
        assertTrue(last.getString("detail").startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS HTTP 404: "))
        assertEquals("player:ERROR_CODE_IO_BAD_HTTP_STATUS", KvFallback.consume())
        // consume() hands the value out once, then yields null.
        assertNull(KvFallback.consume())
    }

    // Job 12: the report's fields, and one device id kept for later reports.
    @Test
    fun reportsWithTheStoredDeviceId() {
        StandIns.start()
        StandIns.reports.clear()
        // 600 characters go in and 500 come back, so the detail is cut to its first 500.
        KvErr.report(app, "E_TEST", "x".repeat(600))
        val r = reports(1).single()
        assertEquals("E_TEST", r.getString("code"))
        assertEquals("x".repeat(500), r.getString("detail"))
        assertEquals("android", r.getString("platform"))
        assertEquals("apk", r.getString("client"))
        assertEquals("apk/1.0", r.getString("ver"))
        assertEquals("native", r.getString("scenario"))
        val did = r.getString("did")
        assertTrue(did.matches(Regex("[0-9a-f]{16}")))
        assertEquals(did, app.getSharedPreferences("kv_storage", 0).getString("kv_did", null))

        // The second report, with an extra argument, must carry the same did read back from prefs.
        KvErr.report(app, "E_TEST", "again", "web")
        assertEquals(did, reports(2)[1].getString("did"))
    }
}
