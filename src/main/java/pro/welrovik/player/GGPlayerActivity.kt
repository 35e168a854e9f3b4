/*
 * A full-screen video player built on Media3 ExoPlayer, with its own overlay controls, subtitle
 * text, track menus and a quality fallback. onCreate reads the stream URL, the request headers and
 * an optional list of labelled external quality links from the intent. It builds one HTTP data
 * source factory, keeps it for later source switches, and starts playback. A 500 ms tick and the
 * player listener callbacks both feed refresh(). Touch and key input go through toggle, seekBy and
 * showPanel, which share the panelShown flag and a single hideLater runnable on the main-thread
 * handler. On a playback error, stepDownQuality moves to a lower untried link, and only when none
 * is left does the activity report the error and finish.
 */
package pro.welrovik.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import pro.welrovik.KvErr
import pro.welrovik.KvFallback
import pro.welrovik.PlayToken
import pro.welrovik.R

/**
 * The player is nullable: it is created in onCreate and released and cleared in onDestroy, and
 * every method that uses it returns early when it is null.
 */
class GGPlayerActivity : AppCompatActivity() {

    /**
     * All lateinit views are bound in onCreate right after setContentView and before anything else
     * reads them.
     */
    private lateinit var video: PlayerView
    private lateinit var overlay: View
    private lateinit var info: View
    private lateinit var panel: View
    private lateinit var bar: DefaultTimeBar
    private lateinit var timeNow: TextView
    private lateinit var timeEnd: TextView
    private lateinit var clock: TextView
    private lateinit var clockEnd: TextView
    private lateinit var playPause: ImageButton
    private lateinit var paused: View
    private lateinit var loader: View
    /**
     * Shows the subtitle text assembled in onCues, because the PlayerView's own subtitle view is
     * hidden; placeSubs moves its bottom margin.
     */
    internal lateinit var subs: TextView
    private lateinit var rew: TextView
    private lateinit var fwd: TextView
    private lateinit var pillRight: View
    private lateinit var pillMore: View
    private lateinit var btnAudio: TextView
    private lateinit var btnSubs: TextView
    private lateinit var btnQuality: TextView
    private lateinit var select: View
    private lateinit var selectTitle: TextView
    private lateinit var selectList: LinearLayout
    private lateinit var selectScroll: ScrollView

    private var player: ExoPlayer? = null
    /**
     * Chooses font sizes, the auto-hide delay, clock visibility, which control row is used and
     * whether focus is moved after menus close.
     */
    private var isTv = false
    /**
     * Set by showPanel and cleared only when hidePanel really hides; the fade-out end actions
     * check it, so a panel shown again during the fade stays visible.
     */
    private var panelShown = false
    /**
     * While true, refresh leaves the time bar and current time untouched and a non-forced
     * hidePanel does nothing.
     */
    private var scrubbing = false
    private var audioDefaulted = false // дефолт дубляжа применяем один раз
    /**
     * A signed count of consecutive double-tap seeks in one direction; rewindOff resets it to 0
     * once 700 ms pass without a tap.
     */
    private var taps = 0
    /**
     * The view that opened the current menu; closeSelect returns TV focus to it.
     */
    private var selectReturnFocus: View? = null
    // Ступенчатый fallback качества: уровни внешнего источника (метка → ссылка)
    // и HTTP-фабрика — чтобы переключить ссылку без пересборки плеера.
    private val extQuality = LinkedHashMap<String, String>()
    /**
     * Labels are only added, never removed, so each lower level is tried at most once for the life
     * of this activity.
     */
    private val qualityTried = HashSet<String>() // метки качеств, на которые уже уходили вниз
    /**
     * Label of the external link now playing; null when the intent URL equals none of the labelled
     * links.
     */
    private var extCurrent: String? = null
    /**
     * Kept so switchSource can build new sources with the same headers, user agent and timeouts.
     */
    private var httpFactory: DefaultHttpDataSource.Factory? = null
    /**
     * All delayed UI work goes through this one handler, so onDestroy can cancel it in one call.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val hhmm = SimpleDateFormat("HH:mm", Locale.US)

    /**
     * Posted once at the end of onCreate, it reposts itself every 500 ms until onDestroy removes
     * all callbacks.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); ui.postDelayed(this, 500) }
    }
    /**
     * Not forced, so it does nothing while playback is stopped, the bar is being dragged or a menu
     * is open.
     */
    private val hideLater = Runnable { hidePanel(false) }
    /**
     * Hides both seek labels and resets the streak, so the next double tap starts counting again
     * from 10 s.
     */
    private val rewindOff = Runnable { rew.visibility = View.GONE; fwd.visibility = View.GONE; taps = 0 }

    /**
     * Order matters: the window flags are set before the layout is inflated, and the player is
     * built only after the views, listeners and URL check are in place.
     */
    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()
        setContentView(R.layout.activity_player)

        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // TV mode is on if any one of three holds: the UI mode is television, the device has the
        // leanback feature, or the intent passes kv_tv = true.
        isTv = (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                intent?.getBooleanExtra("kv_tv", false) == true

        video = findViewById(R.id.kv_video)
        overlay = findViewById(R.id.kv_overlay)
        info = findViewById(R.id.kv_info)
        panel = findViewById(R.id.kv_panel)
        bar = findViewById(R.id.kv_bar)
        timeNow = findViewById(R.id.kv_time_now)
        timeEnd = findViewById(R.id.kv_time_end)
        clock = findViewById(R.id.kv_clock)
        clockEnd = findViewById(R.id.kv_clock_end)
        playPause = findViewById(R.id.kv_playpause)
        paused = findViewById(R.id.kv_paused)
        loader = findViewById(R.id.kv_loader)
        subs = findViewById(R.id.kv_subs)
        rew = findViewById(R.id.kv_rew)
        fwd = findViewById(R.id.kv_fwd)
        pillRight = findViewById(R.id.kv_pill_right)
        pillMore = findViewById(R.id.kv_pill_more)
        btnAudio = findViewById(R.id.kv_btn_audio)
        btnSubs = findViewById(R.id.kv_btn_subs)
        btnQuality = findViewById(R.id.kv_btn_quality)
        select = findViewById(R.id.kv_select)
        selectTitle = findViewById(R.id.kv_select_title)
        selectList = findViewById(R.id.kv_select_list)
        selectScroll = findViewById(R.id.kv_select_scroll)

        // стандартный SubtitleView скрываем — субтитры рисуем сами в kv_subs
        video.subtitleView?.visibility = View.GONE

        if (isTv) applyTvSizes()

        val titleTv = findViewById<TextView>(R.id.kv_title)
        val nameTv = findViewById<TextView>(R.id.kv_name)
        // A missing extra keeps the value already in PlayerMeta, and an empty value hides its
        // TextView.
        intent?.getStringExtra("kv_title")?.let { PlayerMeta.title = it }
        intent?.getStringExtra("kv_name")?.let { PlayerMeta.name = it }
        titleTv.text = PlayerMeta.title
        nameTv.text = PlayerMeta.name
        titleTv.visibility = if (PlayerMeta.title.isEmpty()) View.GONE else View.VISIBLE
        nameTv.visibility = if (PlayerMeta.name.isEmpty()) View.GONE else View.VISIBLE

        // On TV the title is capped at 60% of the screen width so it cannot push into the clock.
        if (isTv) titleTv.maxWidth = (resources.displayMetrics.widthPixels * 0.6f).toInt()
        else {
            clock.visibility = View.GONE // на телефоне часы не показываем
            clockEnd.visibility = View.GONE
        }

        findViewById<View>(R.id.kv_back).setOnClickListener { finish() }
        playPause.setOnClickListener { toggle(); showPanel() }
        btnAudio.setOnClickListener { openAudio(it) }
        btnSubs.setOnClickListener { openSubs(it) }
        btnQuality.setOnClickListener { openQuality(it) }
        findViewById<View>(R.id.kv_btn_more).setOnClickListener { openMore(it) }
        // Tapping the dimmed layer outside the menu closes it without picking anything.
        findViewById<View>(R.id.kv_select_layer).setOnClickListener { closeSelect() }

        // панель выбора занимает долю ширины экрана: до 580dp — 70%, до 767dp — 50%, иначе 35%
        val dpw = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        // Example: a 1920 px wide screen at density 2 is 960 dp, which is over 767, so the menu
        // content gets 0.35 of the width, or 672 px.
        val selFrac = when { dpw <= 580 -> 0.7f; dpw <= 767 -> 0.5f; else -> 0.35f }
        findViewById<View>(R.id.kv_select_content).layoutParams.width =
            (resources.displayMetrics.widthPixels * selFrac).toInt()

        // Сенсорный слой: одиночный тап — показать/скрыть панель;
        // двойной — перемотка по краям экрана, в центре — пауза/воспроизведение
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // The GestureDetector reports taps only when onDown returns true; otherwise it drops
            // the rest of the gesture.
            override fun onDown(e: MotionEvent) = true
            // This fires only after the double-tap timeout, so a double tap never also toggles the
            // panel. Hiding is forced here, so a tap hides the panel even when paused.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (panelShown) hidePanel(true) else showPanel()
                return true
            }
            // The video is split into thirds. With a width of 1200, x below 400 seeks back, x
            // above 800 seeks forward, and the middle toggles playback.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val w = video.width.toFloat()
                when {
                    e.x < w / 3f -> tapSeek(-1)
                    e.x > w * 2f / 3f -> tapSeek(1)
                    else -> { toggle(); showPanel() }
                }
                return true
            }
        })
        // Touches on this layer go only to the detector, which consumes them because onDown
        // returns true.
        findViewById<View>(R.id.kv_touch).setOnTouchListener { _, ev -> detector.onTouchEvent(ev) }

        // Sets the step the bar itself uses for arrow keys once it has focus.
        bar.setKeyTimeIncrement(20_000) // стрелки ±20с (TV)
        if (isTv) {
            bar.setScrubberColor(0xFFFFFF) // без фокуса бегунок прозрачный, в фокусе — белый
            bar.setOnFocusChangeListener { _, hasFocus ->
                bar.setScrubberColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0xFFFFFF)
            }
        }
        bar.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                scrubbing = true
                ui.removeCallbacks(hideLater) // не скрываем панель, пока тянут бегунок
            }
            // refresh is blocked while scrubbing, so this is the only thing that updates the time
            // text during a drag.
            override fun onScrubMove(timeBar: TimeBar, position: Long) { timeNow.text = hms(position) }
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                scrubbing = false
                // The player seeks only once, when the drag ends; a cancelled drag leaves the
                // position unchanged.
                if (!canceled) player?.seekTo(position)
                showPanel() // перезапускает таймер скрытия
            }
        })

        // With no data URI there is nothing to play, so the activity closes before any player is
        // built.
        var url = intent?.dataString
        if (url == null) { finish(); return }

        // Заголовки из интента (пары имя,значение); ссылкам на наш хост добавляем play-токен.
        val reqHeaders = HashMap<String, String>()
        // The extra holds flat name,value pairs. An odd last element is ignored: with 5 entries
        // only indices 0–3 are used. A repeated name keeps its last value.
        val extra = intent?.getStringArrayExtra("headers")
        if (extra != null) {
            var i = 0
            while (i + 1 < extra.size) { reqHeaders[extra[i]] = extra[i + 1]; i += 2 }
        }
        // The play token is added only for the one media host compared here and its subdomains,
        // and only when PlayToken returns a value. A parse failure just skips the token.
        try {
            val host = Uri.parse(url).host ?: ""
            if (host == "media-host.example" || host.endsWith(".media-host.example")) {
                PlayToken.current(this)?.let { reqHeaders["X-Kv-Play"] = it }
            }
        } catch (_: Exception) {}

        // A User-Agent passed in the headers takes priority over the built-in default. Redirects
        // may switch between http and https.
        val factory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(30_000).setReadTimeoutMs(30_000)
            .setUserAgent(reqHeaders["User-Agent"] ?: "Mozilla/5.0 (Android; TV) MediaPlayer")
        if (reqHeaders.isNotEmpty()) factory.setDefaultRequestProperties(reqHeaders)

        httpFactory = factory

        // Уровни внешнего источника (пары метка,ссылка)
        intent?.getStringArrayExtra("kv_quality")?.let { q ->
            var i = 0
            // Same pair layout as the headers. The LinkedHashMap keeps the intent order, and a
            // repeated label takes the later link but keeps its first position.
            while (i + 1 < q.size) { extQuality[q[i]] = q[i + 1]; i += 2 }
        }
        // The match is by exact string equality with the intent URL, and the first equal entry
        // wins.
        extCurrent = extQuality.entries.firstOrNull { it.value == url }?.key

        val mediaFactory = DefaultMediaSourceFactory(factory)
        val p = ExoPlayer.Builder(this).setMediaSourceFactory(mediaFactory).build()
        player = p
        video.player = p
        // Держим субтитры выключенными по умолчанию — включить их
        // пользователь выбирает сам в диалоге «Субтитры».
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        val item = MediaItem.fromUri(url)
        // The .m3u8 test looks anywhere in the URL, query included. Other URLs are left to
        // DefaultMediaSourceFactory to recognise.
        if (url.contains(".m3u8", ignoreCase = true)) {
            // HLS — через HlsMediaSource напрямую
            p.setMediaSource(HlsMediaSource.Factory(factory).createMediaSource(item))
        } else p.setMediaItem(item)
        p.addListener(object : Player.Listener {
            // If stepping down succeeds the activity stays open, because switchSource has already
            // prepared the new source. Example report text: "ERROR_CODE_IO_BAD_HTTP_STATUS HTTP
            // 403 → 480p".
            override fun onPlayerError(error: PlaybackException) {
                // Ошибка воспроизведения → ступень вниз по качеству: лучшее по высоте ниже текущего,
                // которое ещё не пробовали.
                if (stepDownQuality()) {
                    // Reporting is wrapped so that a failure while reporting cannot stop the
                    // quality switch that has already started.
                    try { KvErr.report(this@GGPlayerActivity, "E_APK_QDOWN", (error.errorCodeName ?: "") + httpCodeOf(error) + " → " + (extCurrent ?: "?"), "native_player") } catch (_: Exception) {}
                    return
                }
                // Ниже идти некуда — сообщаем об ошибке, взводим fallback и закрываем плеер.
                try { KvErr.report(this@GGPlayerActivity, "E_APK_PLAYER", (error.errorCodeName ?: "") + httpCodeOf(error) + ": " + (error.message ?: ""), "native_player") } catch (_: Exception) {}
                // The fallback is armed before finish() so that it is set by the time the activity
                // closes.
                try { KvFallback.arm("player:" + (error.errorCodeName ?: "")) } catch (_: Exception) {}
                finish()
            }
            // The default audio is applied before the buttons are updated, so the buttons reflect
            // the chosen track.
            override fun onTracksChanged(tracks: Tracks) { applyDefaultAudio(); updateButtons() }
            override fun onPlaybackStateChanged(state: Int) { refresh() }
            // Once playback starts the hide timer runs. When it stops the panel is shown, and a
            // non-forced hide then keeps it up until play resumes.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                refresh()
                if (isPlaying) scheduleHide() else showPanel()
            }
            // Свои субтитры: текст кью собираем в TextView kv_subs
            override fun onCues(cueGroup: CueGroup) {
                // The text of all cues is trimmed and blank ones dropped before joining. An empty
                // result hides the view, which also clears old text when the cues end.
                val text = cueGroup.cues
                    .mapNotNull { it.text?.toString()?.trim() }
                    .filter { it.isNotEmpty() }
                    .joinToString("\n")
                subs.text = text
                subs.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            }
        })
        // Set before prepare so playback starts as soon as enough is buffered.
        p.playWhenReady = true
        p.prepare()

        // The panel starts visible. On TV the play button gets focus so the first center press
        // toggles playback.
        showPanel()
        if (isTv) playPause.requestFocus()
        ui.post(tick)
    }

    // TV: крупнее заголовок, субтитры, кнопка play и пилюли; паддинг панели 24dp
    private fun applyTvSizes() {
        findViewById<TextView>(R.id.kv_title).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38.4f)
        subs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32f)
        // The layout params are assigned back so the button asks for a new layout at its new size.
        playPause.layoutParams.let { it.width = dp(67.2f).toInt(); it.height = dp(67.2f).toInt(); playPause.layoutParams = it }
        playPause.setPadding(dp(22.4f).toInt(), dp(22.4f).toInt(), dp(22.4f).toInt(), dp(22.4f).toInt())
        for (tv in arrayOf(btnAudio, btnSubs, btnQuality)) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            tv.layoutParams.let { it.height = dp(48f).toInt(); tv.layoutParams = it }
            tv.setPadding(dp(16f).toInt(), 0, dp(16f).toInt(), 0)
        }
        panel.setPadding(dp(24f).toInt(), dp(24f).toInt(), dp(24f).toInt(), dp(24f).toInt())
    }

    // ── оверлей (анимации панелей 0.3с сдвиг+прозрачность, авто-скрытие 3с/5с) ──
    private fun showPanel() {
        // Each panel fades in from 40 dp outside its final place, the info bar from above and the
        // bottom panel from below. Any running fade-out is cancelled first.
        if (!panelShown) {
            panelShown = true
            for (v in arrayOf(info, panel)) {
                v.animate().cancel()
                v.visibility = View.VISIBLE
                v.alpha = 0f
                v.translationY = if (v === info) -dp(40f) else dp(40f)
                v.animate().alpha(1f).translationY(0f).setDuration(300).start()
            }
            overlay.visibility = View.VISIBLE
            overlay.alpha = 0f
            overlay.animate().alpha(1f).setDuration(300).start()
            placeSubs()
        }
        // Runs even when the panel is already up, so every interaction that calls showPanel also
        // pushes the auto-hide back.
        refresh()
        scheduleHide()
    }

    private fun selectOpen(): Boolean = select.visibility == View.VISIBLE

    /**
     * Any pending hide is dropped first, so only one is ever queued: 3 s on TV, 5 s on a phone.
     */
    private fun scheduleHide() {
        ui.removeCallbacks(hideLater)
        ui.postDelayed(hideLater, if (isTv) 3000L else 5000L)
    }

    private fun hidePanel(force: Boolean) {
        val p = player
        if (!panelShown) return
        // A forced hide skips every condition except that the panel must be shown.
        if (!force && (p == null || !p.isPlaying || scrubbing || selectOpen())) return
        panelShown = false
        ui.removeCallbacks(hideLater)
        for (v in arrayOf(info, panel)) {
            v.animate().cancel()
            // info and panel end up INVISIBLE while the overlay ends up GONE. The end actions skip
            // this if showPanel ran during the 300 ms fade.
            v.animate().alpha(0f).translationY(if (v === info) -dp(40f) else dp(40f))
                .setDuration(300)
                .withEndAction { if (!panelShown) v.visibility = View.INVISIBLE }
                .start()
        }
        overlay.animate().alpha(0f).setDuration(300)
            .withEndAction { if (!panelShown) overlay.visibility = View.GONE }.start()
        // The subtitles move down at once rather than after the fade ends.
        placeSubs()
    }

    // субтитры поднимаем над панелью, пока она видна
    private fun placeSubs() {
        // The cast requires subs to sit directly in a FrameLayout.
        val lp = subs.layoutParams as FrameLayout.LayoutParams
        // Example at density 3: with the panel shown on a phone the margin is 624 px; with it
        // hidden on a screen 1080 px high it is 75 px.
        lp.bottomMargin = (if (panelShown) dp(if (isTv) 176f else 208f)
        else resources.displayMetrics.heightPixels * 0.07f).toInt()
        subs.layoutParams = lp
    }

    private fun refresh() {
        val p = player ?: return
        // An unknown or non-positive duration becomes 0, which hides the total and remaining time
        // and the TV end time.
        val d = if (p.duration > 0 && p.duration != C.TIME_UNSET) p.duration else 0L
        val pos = p.currentPosition.coerceAtLeast(0)
        if (!scrubbing) {
            bar.setDuration(d)
            bar.setPosition(pos)
            bar.setBufferedPosition(p.bufferedPosition)
            timeNow.text = hms(pos)
        }
        // Example: duration 5,400,000 ms at position 1,800,000 leaves 3,600,000 ms, shown as
        // "01:30:00 - Осталось 1 ч 0 мин". With under a minute left only the total is shown.
        val left = if (d > 0) (d - pos).coerceAtLeast(0) else 0L
        timeEnd.text = if (d > 0)
            hms(d) + if (left >= 60_000) " - Осталось " + restText(left) else ""
        else ""
        if (isTv) {
            clock.text = hhmm.format(Date())
            // The end time is the current wall clock plus the time left, so it moves forward while
            // paused.
            clockEnd.text = if (left > 0) "Конец в " + hhmm.format(Date(System.currentTimeMillis() + left)) else ""
        }
        val st = p.playbackState
        // IDLE counts as buffering. The loader shows only when playback is wanted, and the paused
        // badge only when not buffering, so both are hidden when paused during buffering.
        val buffering = st == Player.STATE_BUFFERING || st == Player.STATE_IDLE
        val paus = !p.playWhenReady
        loader.visibility = if (buffering && !paus) View.VISIBLE else View.GONE
        paused.visibility = if (paus && !buffering) View.VISIBLE else View.GONE
        playPause.setImageResource(if (paus) R.drawable.kv_ic_play else R.drawable.kv_ic_pause)
        playPause.contentDescription = if (paus) "Смотреть" else "Пауза"
    }

    /**
     * This flips only the intent to play. onIsPlayingChanged then shows the panel or starts the
     * hide timer.
     */
    private fun toggle() {
        val p = player ?: return
        p.playWhenReady = !p.playWhenReady
        refresh()
    }

    /**
     * With an unknown duration the target is clamped only at 0. Example: position 5,000 with delta
     * −20,000 seeks to 0.
     */
    private fun seekBy(deltaMs: Long) {
        val p = player ?: return
        val d = if (p.duration > 0 && p.duration != C.TIME_UNSET) p.duration else Long.MAX_VALUE
        p.seekTo((p.currentPosition + deltaMs).coerceIn(0, d))
        refresh()
    }

    private fun tapSeek(dir: Int) {
        // Taps in the same direction add up, and a tap the other way restarts at ±1. Example:
        // three right taps show "+30 sec", and a following left tap shows "-10 sec". Each tap
        // seeks just 10 s.
        taps = if (taps * dir > 0) taps + dir else dir
        seekBy(dir * 10_000L)
        val s = abs(taps) * 10
        if (dir < 0) { rew.text = "◀◀◀   -$s sec"; rew.visibility = View.VISIBLE; fwd.visibility = View.GONE }
        else { fwd.text = "+$s sec   ▶▶▶"; fwd.visibility = View.VISIBLE; rew.visibility = View.GONE }
        ui.removeCallbacks(rewindOff)
        ui.postDelayed(rewindOff, 700)
    }

    // ── клавиши: пока панель скрыта — сами; когда видна — фокус-навигация + авто-скрытие ──
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is handled here; key-up always goes to super. The checks run in a fixed
        // order: an open menu, then the media keys, then the hidden panel, then the visible panel.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val code = event.keyCode
        // While a menu is open, only back and escape are taken here. Every other key goes to focus
        // navigation inside the menu.
        if (selectOpen()) {
            return when (code) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { closeSelect(); true }
                else -> super.dispatchKeyEvent(event)
            }
        }
        // Media-кнопки пульта — всегда работают
        when (code) {
            KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                toggle(); showPanel(); return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { player?.playWhenReady = true; showPanel(); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { player?.playWhenReady = false; showPanel(); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> { seekBy(-20_000L); showPanel(); return true } // rw = шаг -20с
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { seekBy(20_000L); showPanel(); return true } // ff = шаг +20с
        }
        // Скрытая панель: центр/Enter — пауза/воспроизведение, стрелки — показать панель и перемотка
        if (!panelShown) {
            // Arrows on a hidden panel seek by 20 s and move focus to the bar, so further left and
            // right presses use the bar's own 20 s step.
            return when (code) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> { toggle(); showPanel(); playPause.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { seekBy(-20_000); showPanel(); bar.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { seekBy(20_000); showPanel(); bar.requestFocus(); true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showPanel(); playPause.requestFocus(); true
                }
                else -> super.dispatchKeyEvent(event)
            }
        }
        // Видимая панель: стрелки, центр и Enter — системная навигация по фокусу, таймер скрытия заново.
        if (code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER ||
            code == KeyEvent.KEYCODE_ENTER) scheduleHide()
        // The range check covers up, down, left, right and center because their key codes are
        // consecutive. The key then reaches the focused view normally.
        return super.dispatchKeyEvent(event)
    }

    // ── выбор дорожек ──
    private fun groups(type: Int): List<Tracks.Group> {
        // A group counts only if it has tracks and its first track is supported. The indices used
        // in fallback labels count within this filtered list.
        val p = player ?: return emptyList()
        return p.currentTracks.groups.filter { it.type == type && it.length > 0 && it.isTrackSupported(0) }
    }

    /**
     * Only the first two letters of the language are used. For example "en-US" gives English and
     * "rus" gives Русский; anything else becomes "Дорожка N" by its position.
     */
    private fun audioLabel(f: Format, index: Int): String {
        val label = f.label?.trim().orEmpty()
        if (label.isNotEmpty()) return label
        return when (f.language.orEmpty().lowercase(Locale.US).take(2)) {
            "ru" -> "Русский"; "en" -> "English"; "uk" -> "Українська"
            else -> "Дорожка ${index + 1}"
        }
    }

    private fun isOriginal(label: String) = Regex("orig|оригинал", RegexOption.IGNORE_CASE).containsMatchIn(label)
    /**
     * A known language other than ru or un makes a track foreign whatever its label. Without one,
     * only the label keywords decide: language null with label "Дубляж" is not foreign.
     */
    private fun isForeign(f: Format, label: String): Boolean {
        val lang = f.language.orEmpty().lowercase(Locale.US).take(2)
        if (lang.isNotEmpty() && lang != "ru" && lang != "un") return true
        return Regex("orig|оригинал|english|\\bангл|deutsch|немец|fran[cç]|espa[nñ]|portug|italiano|japan|\\bяпон|korea|\\bкорей", RegexOption.IGNORE_CASE).containsMatchIn(label)
    }
    private fun isDub(f: Format, label: String) =
        Regex("дубл", RegexOption.IGNORE_CASE).containsMatchIn(label) && !isForeign(f, label)

    // (группа, ярлык) в порядке: 1) ориг, 2) дубляж, 3) прочие не иностранные, 4) чужие; внутри — по индексу
    private fun orderedAudio(): List<Pair<Tracks.Group, String>> =
        groups(C.TRACK_TYPE_AUDIO)
            .mapIndexed { i, g -> Triple(g, audioLabel(g.getTrackFormat(0), i), i) }
            .sortedWith(compareBy({ (g, l) ->
                val f = g.getTrackFormat(0)
                // The original check comes first, so "Оригинал (English)" ranks 0 even though it
                // is foreign. Ties are passed on to AudioSortKey.
                when {
                    isOriginal(l) -> 0
                    isDub(f, l) -> 1
                    isForeign(f, l) -> 3
                    else -> 2
                }
            }, AudioSortKey))
            .map { Pair(it.first, it.second) }

    /** Если звуковых дорожек несколько — один раз выбираем по умолчанию дубляж,
     *  а без него первую не иностранную. Одну дорожку не трогаем. */
    private fun applyDefaultAudio() {
        // With fewer than two groups it returns before setting the flag, so a later track change
        // that adds groups can still pick a default.
        if (audioDefaulted) return
        val gs = groups(C.TRACK_TYPE_AUDIO)
        if (gs.size < 2) return
        // The flag is set before choosing, so if no dub or non-foreign track exists the attempt is
        // not repeated.
        audioDefaulted = true
        val labeled = gs.mapIndexed { i, g -> g to audioLabel(g.getTrackFormat(0), i) }
        val pick = labeled.firstOrNull { isDub(it.first.getTrackFormat(0), it.second) }
            ?: labeled.firstOrNull { !isForeign(it.first.getTrackFormat(0), it.second) }
            ?: return
        if (!pick.first.isSelected) selectGroup(pick.first, 0)
    }

    /**
     * The override replaces any earlier override of the same track type. The audio and subtitle
     * menus always pass track 0.
     */
    private fun selectGroup(g: Tracks.Group, track: Int) {
        val p = player ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, track)).build()
    }

    private fun resolutionLabel(w: Int, h: Int): String {
        // The larger of the height and the 16:9 height implied by the width is used, so cropped
        // widescreen video is labelled by its width. Example: 1920x800 gives 1080 and so "1080p".
        val v = maxOf(h, Math.round(w * 9f / 16f))
        return when { v >= 2000 -> "2160p"; v >= 1300 -> "1440p"; v >= 1000 -> "1080p"
            v >= 650 -> "720p"; v >= 440 -> "480p"; v >= 330 -> "360p"; v >= 220 -> "240p"; else -> "144p" }
    }

    data class Level(val group: Tracks.Group, val track: Int, val label: String, val height: Int)

    // уровни видео: по одному на метку разрешения, от высокого к низкому
    private fun levels(): List<Level> {
        /**
         * Only one Level is kept per resolution label, the first track found with it, and tracks
         * without a positive height are skipped.
         */
        val out = ArrayList<Level>()
        val seen = HashSet<String>()
        for (g in groups(C.TRACK_TYPE_VIDEO)) {
            for (t in 0 until g.length) {
                if (!g.isTrackSupported(t)) continue
                val f = g.getTrackFormat(t)
                if (f.height <= 0) continue
                val label = resolutionLabel(f.width, f.height)
                if (seen.add(label)) out.add(Level(g, t, label, f.height))
            }
        }
        return out.sortedWith(LevelsByHeightDescending())
    }

    /**
     * Only an override that picks exactly one track counts. The Level returned shares its label
     * but may point to another track, and null stands for Auto.
     */
    private fun videoOverride(): Level? {
        val p = player ?: return null
        val levels = levels()
        for (g in groups(C.TRACK_TYPE_VIDEO)) {
            val ov = p.trackSelectionParameters.overrides[g.mediaTrackGroup] ?: continue
            if (ov.trackIndices.size == 1) {
                val f = g.getTrackFormat(ov.trackIndices[0])
                val lbl = resolutionLabel(f.width, f.height)
                return levels.firstOrNull { it.label == lbl }
            }
        }
        return null
    }

    internal fun updateButtons() {
        val hasAudio = groups(C.TRACK_TYPE_AUDIO).size > 1
        val hasSubs = groups(C.TRACK_TYPE_TEXT).isNotEmpty()
        // The quality button is offered for an external ladder of at least two links, or for more
        // than one in-stream resolution.
        val hasQuality = extQuality.size >= 2 || levels().size > 1
        if (isTv) {
            btnAudio.visibility = if (hasAudio) View.VISIBLE else View.GONE
            btnSubs.visibility = if (hasSubs) View.VISIBLE else View.GONE
            btnQuality.visibility = if (hasQuality) View.VISIBLE else View.GONE
            // The label shown is the external label first, then the overridden resolution, then
            // "auto".
            btnQuality.text = (extCurrent ?: videoOverride()?.label ?: "auto").uppercase(Locale.US)
            pillRight.visibility = if (hasAudio || hasSubs || hasQuality) View.VISIBLE else View.GONE
        } else {
            pillMore.visibility = if (hasAudio || hasSubs || hasQuality) View.VISIBLE else View.GONE
        }
    }

    // ── меню выбора ──
    private class Item(val title: String, val selected: Boolean, val onPick: () -> Unit)

    /**
     * Titles and order come from orderedAudio, and picking a row selects track 0 of its group.
     */
    private fun openAudio(from: View) {
        val list = orderedAudio()
        if (list.size < 2) return
        openSelect("Озвучка", list.map { (g, l) ->
            Item(l, g.isSelected) { selectGroup(g, 0) }
        }, from)
    }

    private fun openSubs(from: View) {
        val p = player ?: return
        val tracks = groups(C.TRACK_TYPE_TEXT)
        if (tracks.isEmpty()) return
        // Text tracks start disabled by type in onCreate. So "Выключены" is checked when the type
        // is disabled or no group is selected, and a track is checked only when the type is
        // enabled.
        val off = p.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        val items = ArrayList<Item>()
        items.add(Item("Выключены", off || tracks.none { it.isSelected }, SubsDisableAction(p, this)))
        tracks.forEachIndexed { i, g ->
            val f = g.getTrackFormat(0)
            val raw = f.label?.trim().orEmpty().ifEmpty {
                when (f.language.orEmpty().lowercase(Locale.US).take(2)) {
                    "ru" -> "Русские"; "en" -> "English"; "uk" -> "Українські"
                    else -> "Субтитры ${i + 1}"
                }
            }
            items.add(Item(raw, !off && g.isSelected, SubsSelectTrack(p, g)))
        }
        openSelect("Субтитры", items, from)
    }

    // HTTP-код ошибки сетевого слоя (ищем в цепочке причин, не глубже 5 звеньев)
    private fun httpCodeOf(e: PlaybackException): String {
        // At most five links of the cause chain are checked, starting at the direct cause. The
        // result has a leading space, like " HTTP 404", so it can be appended directly.
        var t: Throwable? = e.cause
        var hops = 0
        while (t != null && hops++ < 5) {
            if (t is HttpDataSource.InvalidResponseCodeException) return " HTTP ${t.responseCode}"
            t = t.cause
        }
        return ""
    }

    /**
     * The first run of 3–4 digits is taken: "1080p" gives 1080 and "HD 720" gives 720, while a
     * label without one gives 0.
     */
    private fun heightOf(label: String): Int =
        Regex("(\\d{3,4})").find(label)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /** Ошибка воспроизведения → уходим вниз к лучшему ещё не пробованному качеству ниже текущего,
     *  сохраняя позицию. false — вниз идти некуда (нет лестницы качеств или все ступени ниже уже пробовали). */
    private fun stepDownQuality(): Boolean {
        // Example: with a ladder of 1080p, 720p and 480p playing 1080p, the first error switches
        // to 720p, the second to 480p, and the third returns false. Labels with height 0 are never
        // picked.
        if (extQuality.size < 2) return false
        // An unknown current label counts as infinitely high, so every labelled level with a
        // height can be chosen.
        val curHeight = extCurrent?.let(::heightOf) ?: Int.MAX_VALUE
        val next = extQuality.entries
            .filter { heightOf(it.key) in 1 until curHeight && it.key !in qualityTried }
            .maxByOrNull { heightOf(it.key) } ?: return false
        // The label is marked as tried before switching, so it is not chosen again even if that
        // switch fails.
        qualityTried.add(next.key)
        switchSource(next.key, next.value)
        return true
    }

    /** Переключение качества без начала сначала: запоминаем позицию и состояние воспроизведения,
     *  меняем источник и возвращаемся на ту же позицию. */
    private fun switchSource(label: String, link: String) {
        val p = player ?: return
        val factory = httpFactory ?: return
        // Picking the level already playing does nothing, so the stream is not reloaded.
        if (label == extCurrent) return
        // The position and play state are read before the source is replaced, because replacing it
        // resets them.
        val pos = p.currentPosition
        val playing = p.playWhenReady
        extCurrent = label
        try {
            val item = MediaItem.fromUri(link)
            if (link.contains(".m3u8", ignoreCase = true)) {
                p.setMediaSource(HlsMediaSource.Factory(factory).createMediaSource(item))
            } else p.setMediaItem(item)
            p.prepare()
            p.seekTo(pos) // возвращаемся на прежнюю позицию
            p.playWhenReady = playing
            updateButtons()
        } catch (_: Exception) {}
    }

    /**
     * An external ladder takes priority; in-stream resolutions are offered only when it has fewer
     * than two links.
     */
    private fun openQuality(from: View) {
        val p = player ?: return
        if (extQuality.size >= 2) {
            openSelect("Качество", extQuality.map { (label, link) ->
                Item(label, label == extCurrent) { switchSource(label, link) }
            }, from)
        } else {
            val levels = levels()
            if (levels.size < 2) return
            val override = videoOverride()
            val items = ArrayList<Item>()
            items.add(Item("Авто", override == null, OpenQualityClearOverrides(p, this)))
            for (lv in levels) {
                items.add(Item(lv.label, override?.label == lv.label) {
                    // The button is updated here because changing an override does not by itself
                    // trigger onTracksChanged.
                    selectGroup(lv.group, lv.track); updateButtons()
                })
            }
            openSelect("Качество", items, from)
        }
    }

    private fun openMore(from: View) {
        val items = ArrayList<Item>()
        if (extQuality.size >= 2 || levels().size > 1) {
            // The sub-menu is posted so it opens only after the row's click handler has finished
            // closing this menu and calling showPanel.
            items.add(Item("Качество", false) { ui.post { openQuality(from) } })
        }
        if (groups(C.TRACK_TYPE_AUDIO).size > 1) items.add(Item("Озвучка", false) { ui.post { openAudio(from) } })
        if (groups(C.TRACK_TYPE_TEXT).isNotEmpty()) items.add(Item("Субтитры", false) { ui.post { openSubs(from) } })
        // единственный пункт — сразу открываем его меню
        if (items.size == 1) items[0].onPick()
        else if (items.size > 1) openSelect("Настройки", items, from)
    }

    /**
     * Rows are rebuilt on every call. Focus goes to the last checked row, or to the first row when
     * none is checked.
     */
    private fun openSelect(title: String, items: List<Item>, from: View) {
        selectReturnFocus = from
        selectTitle.text = title
        selectList.removeAllViews()
        val segoe = ResourcesCompat.getFont(this, R.font.segoeui_regular)
        var focusView: View? = null
        for (item in items) {
            val row = FrameLayout(this)
            row.setBackgroundResource(R.drawable.kv_row)
            row.isFocusable = true
            row.isClickable = true
            val tv = TextView(this)
            tv.text = item.title
            tv.typeface = segoe
            tv.setTextColor(0xFFFFFFFF.toInt())
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.8f)
            tv.maxLines = 2
            // A checked row gets extra right padding so the text does not run under the check
            // mark.
            tv.setPadding(dp(32f).toInt(), dp(24f).toInt(), if (item.selected) dp(64f).toInt() else dp(32f).toInt(), dp(24f).toInt())
            row.addView(tv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            if (item.selected) {
                val chk = ImageView(this)
                chk.setImageResource(R.drawable.kv_ic_check)
                val lp = FrameLayout.LayoutParams(dp(24f).toInt(), dp(24f).toInt(), Gravity.END or Gravity.CENTER_VERTICAL)
                lp.marginEnd = dp(28f).toInt()
                row.addView(chk, lp)
                focusView = row
            }
            // The menu closes before the action runs, so an action that opens another menu is not
            // cleared by this close.
            row.setOnClickListener { closeSelect(); item.onPick(); showPanel() }
            selectList.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        select.visibility = View.VISIBLE
        val content = findViewById<View>(R.id.kv_select_content)
        // The content starts shifted right by its own width and slides in over 200 ms.
        content.translationX = content.layoutParams.width.toFloat()
        content.animate().translationX(0f).setDuration(200).start()
        selectScroll.scrollTo(0, 0)
        // The pending hide is cancelled, and a non-forced hide is refused while the menu is open,
        // so the panel stays up.
        ui.removeCallbacks(hideLater)
        val target = focusView ?: selectList.getChildAt(0)
        // Focus is posted so the new row is attached before it is asked to take focus.
        target?.post { target.requestFocus() }
    }

    /**
     * On TV, focus goes back to the opener if it is still visible, otherwise to play/pause. The
     * hide timer then restarts.
     */
    private fun closeSelect() {
        if (!selectOpen()) return
        select.visibility = View.GONE
        selectList.removeAllViews()
        val back = selectReturnFocus
        if (isTv && back != null && back.visibility == View.VISIBLE) back.requestFocus()
        else if (isTv) playPause.requestFocus()
        scheduleHide()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back closes an open menu first instead of leaving the player.
        if (selectOpen()) { closeSelect(); return }
        super.onBackPressed()
    }

    // ── утилиты ──
    private fun dp(v: Float) = v * resources.displayMetrics.density

    /**
     * Example: 3,725,000 ms gives "01:02:05". A negative value shows as zero.
     */
    private fun hms(ms: Long): String {
        var s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600; s %= 3600
        val m = s / 60; s %= 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    }

    private fun restText(ms: Long): String {
        // The time is rounded to the nearest minute: 89,500 ms gives "1 мин", and 3,570,000 ms
        // rounds to 60, giving "1 ч 0 мин".
        var min = Math.round(ms / 60_000f)
        val h = min / 60; min %= 60
        return (if (h > 0) "$h ч " else "") + "$min мин"
    }

    /**
     * From Android R on, the window stops fitting system windows. The deprecated flags are still
     * set on every version for sticky immersive full screen.
     */
    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * The bars can come back while the window is unfocused, so hiding is reapplied whenever focus
     * returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /**
     * This only pauses; the player and its position are kept until onDestroy.
     */
    override fun onStop() { super.onStop(); player?.pause() }

    override fun onDestroy() {
        super.onDestroy()
        // Pending ticks and hides are removed before release, and clearing the player makes later
        // calls return early.
        ui.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }
}
