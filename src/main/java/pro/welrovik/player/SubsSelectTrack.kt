package pro.welrovik.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

// Per-group subtitle selection: re-enable the text type and override to this group's first track.
class SubsSelectTrack(
    private val player: ExoPlayer,
    private val group: Tracks.Group,
) : () -> Unit {
    override fun invoke() {
        // The text type must be re-enabled, or media3 ignores the override while it stays
        // disabled.
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(
                    TrackSelectionOverride(group.mediaTrackGroup, 0),
                )
                .build()
    }
}
