package pro.welrovik

/**
 * One-shot fallback reason. [arm] stores it. [consume] returns it and clears
 * it, so it is handled at most once.
 */
object KvFallback {
    /**
     * Volatile so a reason armed on one thread is seen by consume on another.
     */
    @Volatile
    private var reason: String? = null

    fun arm(why: String) { reason = why }

    fun consume(): String? {
        val r = reason
        reason = null
        return r
    }
}
