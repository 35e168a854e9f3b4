package pro.welrovik.player

// Sort descending by height, so level 0 = highest quality.
class LevelsByHeightDescending : java.util.Comparator<GGPlayerActivity.Level> {
    /**
     * Arguments are swapped (b, a) for descending order; equal heights compare as 0.
     */
    override fun compare(a: GGPlayerActivity.Level, b: GGPlayerActivity.Level): Int = compareValues(b.height, a.height)
}
