/*
 * A callable action that drops any pinned video track, so the player's track selector chooses
 * video tracks by its own rules again.
 */
package pro.welrovik.player

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

// Automatic quality: clear video track overrides and refresh the buttons.
class OpenQualityClearOverrides(
    private val player: ExoPlayer,
    private val activity: GGPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters =
            player.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .build()
        // Called after the parameters are assigned, so any player state it reads already has the
        // overrides cleared.
        activity.updateButtons()
    }
}
