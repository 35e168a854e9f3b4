package pro.welrovik

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Cache of the playback token.
 *
 * The token is fetched with GET /api/auth/play-token, using the WebView's
 * `kv_session` cookie. It is kept in memory and in SharedPreferences
 * (`play_token`, `play_token_exp`).
 *
 * Refresh: when the cache is empty or close to expiry, a new token is fetched
 * asynchronously.
 */
object PlayToken {
    private const val PREF = "kv_storage"
    private const val K_TOK = "play_token"
    private const val K_EXP = "play_token_exp"
    /**
     * Refresh starts once fewer than 7200 s remain before memExp.
     */
    private const val REFRESH_BEFORE = 7200L  // 2h before expiry
    private const val API = "https://service.example"

    @Volatile private var mem: String? = null
    /**
     * Epoch seconds; 0 counts as already expired.
     */
    @Volatile private var memExp: Long = 0
    @Volatile private var fetching = false

    // Returns the cached token (possibly stale or null) and triggers a refresh when needed.
    @Synchronized
    fun current(ctx: Context): String? {
        loadIfNeeded(ctx)
        val nowSec = System.currentTimeMillis() / 1000
        // Example: memExp = now + 3600 gives 3600 < 7200, so a refresh starts while the current
        // token is still returned.
        if (mem == null || memExp - nowSec < REFRESH_BEFORE) {
            warm(ctx)
        }
        return mem
    }

    fun warm(ctx: Context) {
        loadIfNeeded(ctx)
        val nowSec = System.currentTimeMillis() / 1000
        if (fetching) return
        // With exactly 7200 s left this does not return, so a direct call still fetches.
        if (mem != null && memExp - nowSec > REFRESH_BEFORE) return

        // Cleared in the thread's finally block, including the no-session early return.
        fetching = true
        val app = ctx.applicationContext
        Thread {
            try {
                // The session cookie is taken from the WebView's CookieManager.
                val cm = CookieManager.getInstance().getCookie(API) ?: ""
                // The value runs up to the next ';' in the cookie header.
                val sess = Regex("kv_session=([^;]+)").find(cm)?.groupValues?.getOrNull(1)
                if (sess.isNullOrEmpty()) {
                    // No session: nothing to fetch, mem/memExp stay unchanged.
                    return@Thread
                }

                val conn = URL("$API/api/auth/play-token").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.requestMethod = "GET"
                conn.setRequestProperty("Cookie", "kv_session=$sess")
                conn.setRequestProperty("Accept", "application/json")
                try {
                    if (conn.responseCode == 200) {
                        val body = conn.inputStream.bufferedReader().readText()
                        val json = JSONObject(body)
                        val tok = json.optString("token", "")
                        // A missing ttl defaults to 12 h (43200 s).
                        val ttl = json.optLong("ttl", 12 * 3600L)
                        // An empty or missing token leaves the cached values untouched.
                        if (tok.isNotEmpty()) {
                            // Expiry counts from when the response arrives, not from the request.
                            val newExp = System.currentTimeMillis() / 1000 + ttl
                            mem = tok
                            memExp = newExp
                            app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                .putString(K_TOK, tok)
                                .putLong(K_EXP, newExp)
                                .apply()
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // Ignored; a later call retries.
            } finally {
                fetching = false
            }
        }.start()
    }

    private fun loadIfNeeded(ctx: Context) {
        // Once a token is in memory, preferences are not read again.
        if (mem != null) return
        try {
            val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            mem = prefs.getString(K_TOK, null)
            memExp = prefs.getLong(K_EXP, 0)
        } catch (_: Exception) {
        }
    }
}
