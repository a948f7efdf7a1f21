package pt.xd.kitchendisplay.presentation.keyboard

/**
 * The available keyboard input modes.
 *
 * Each mode has a [key] string identifying it; [fromKey] resolves a mode
 * from that string.
 */
enum class KeyboardMode(val key: String) {
    /**
     * fromKey matches these strings exactly. Changing one makes the old string resolve to KITCHEN,
     * as null or any unknown key does.
     */
    KITCHEN("alternative"),
    CONVENTIONAL("default"),
    CUSTOM("custom");

    companion object {
        /**
         * Resolves a [KeyboardMode] from its string [key].
         * Falls back to [KITCHEN] if the key is unrecognised.
         */
        fun fromKey(key: String?): KeyboardMode =
            entries.firstOrNull { it.key == key } ?: KITCHEN
    }
}
