package pro.welrovik.player

import android.view.View
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

// Subtitles "Off": disable the text track type and hide the subtitle view.
class SubsDisableAction(
    private val player: ExoPlayer,
    private val activity: GGPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        // Text stays disabled until SubsSelectTrack clears this flag.
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        // The view is hidden as well, beyond disabling the track.
        activity.subs.visibility = View.GONE
    }
}
