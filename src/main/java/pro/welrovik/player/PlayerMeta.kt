package pro.welrovik.player

// Title and name of the current stream, shared with the player.
object PlayerMeta {
    /**
     * Volatile so a write on one thread is seen by readers elsewhere.
     */
    @Volatile var title: String = ""
    @Volatile var name: String = ""
}
