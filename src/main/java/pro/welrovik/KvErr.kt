package pro.welrovik

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Best-effort error reporting to /api/err. Besides the error code and detail,
 * it sends only an anonymous device id (16 hex chars). That id is generated
 * once and persisted as `kv_did` in `kv_storage`, so it stays stable across
 * restarts.
 *
 * Fire-and-forget on a background thread. Every failure is swallowed, so
 * reporting never breaks the caller's flow.
 *
 * `scenario` tells which flow is reporting (default "native").
 */
object KvErr {
    /**
     * Only the application context reaches the thread, so a reporting Activity is never held by
     * it.
     */
    fun report(ctx: Context, code: String, detail: String, scenario: String = "native") {
        val app = ctx.applicationContext
        Thread {
            try {
                val prefs = app.getSharedPreferences("kv_storage", Context.MODE_PRIVATE)
                var did = prefs.getString("kv_did", null)
                if (did == null) {
                    // A dashless UUID is 32 hex chars; take(16) keeps the first 16.
                    did = UUID.randomUUID().toString().replace("-", "").take(16)
                    // Generated once; later reports reuse the stored value.
                    prefs.edit().putString("kv_did", did).apply()
                }
                val ver = try {
                    // If the lookup fails or versionName is null, "ver" becomes "apk/".
                    app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
                } catch (_: Exception) { "" }
                // Detail is capped at 500 characters to bound the request body.
                val body = JSONObject()
                    .put("code", code)
                    .put("detail", detail.take(500))
                    .put("platform", "android")
                    .put("client", "apk")
                    .put("ver", "apk/$ver")
                    .put("did", did)
                    .put("scenario", scenario)
                val conn = URL("https://service.example/api/err").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                try {
                    // Kotlin's toByteArray() encodes as UTF-8, matching the JSON content type.
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    // Reading responseCode waits for the reply before disconnecting; the value is
                    // ignored.
                    conn.responseCode
                } finally {
                    // Released on a failed write or read too.
                    conn.disconnect()
                }
            } catch (_: Exception) {}
        }.start()
    }
}
