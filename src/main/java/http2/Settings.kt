/*
 * Stores up to COUNT (10) integer settings indexed by id, with a bitfield recording which ids have
 * been set so that an unset slot is distinguished from a stored zero. set() records both the value
 * and its bit, merge() copies only the ids set in another instance, and the typed getters return a
 * stored value only when its bit is set, falling back to a default otherwise.
 */
package http2

/** Settings are [id/value pairs][Settings.set]. */
class Settings {
    /** Bitfield of which flags that values contains.  */
    private var flags = 0
    private val values = IntArray(COUNT)

    /**
     * Returns the raw slot with no flag check, so an unset id reads as 0, the IntArray default;
     * use isSet to tell the two cases apart.
     */
    fun valueAt(id: Int): Int {
        return values[id]
    }

    fun headerTableSize(): Int {
        // Bit 1 matches HEADER_TABLE_SIZE = 1, because set() marks id n with 1 shl n.
        if (flags and (1 shl 1) != 0) {
            return values[Companion.HEADER_TABLE_SIZE]
        }
        // -1 means no header table size has been set.
        return -1
    }

    fun initialWindowSize(): Int {
        if (flags and (1 shl 7) != 0) {
            return values[Companion.INITIAL_WINDOW_SIZE]
        }
        return Companion.DEFAULT_INITIAL_WINDOW_SIZE
    }

    fun maxConcurrentStreams(): Int {
        if (flags and (1 shl 4) != 0) {
            return values[Companion.MAX_CONCURRENT_STREAMS]
        }
        // With no value set, the concurrent-stream count is treated as unlimited.
        return Int.MAX_VALUE
    }

    fun maxFrameSize(defaultValue: Int): Int {
        if (flags and (1 shl 5) != 0) {
            return values[Companion.MAX_FRAME_SIZE]
        }
        return defaultValue
    }

    fun isSet(id: Int): Boolean {
        val bit = 1 shl id
        return flags and bit != 0
    }

    /** Returns the number of settings that are present.  */
    fun size(): Int {
        // Counts the set bits; for example, ids 1, 4 and 7 give flags 2 + 16 + 128 = 146, so the
        // result is 3.
        return Integer.bitCount(flags)
    }

    /**
     * Overwrites only the ids that are set in other. Ids unset there keep their current value and
     * flag, so merging {7:1000} into {1:4096} leaves both set.
     */
    fun merge(other: Settings) {
        for (i in 0 until COUNT) {
            if (!other.isSet(i)) continue
            set(i, other.valueAt(i))
        }
    }

    operator fun set(
        id: Int,
        value: Int
    ): Settings {
        // Ids outside 0..9, such as -1 or 10, leave the object unchanged but still return this, so
        // chained calls keep working.
        if (id < 0 || id >= values.size) {
            return this // Discard unknown settings.
        }

        val bit = 1 shl id
        flags = flags or bit
        values[id] = value
        return this
    }

    companion object {
        const val HEADER_TABLE_SIZE = 1

        const val MAX_CONCURRENT_STREAMS = 4

        const val INITIAL_WINDOW_SIZE = 7

        const val MAX_FRAME_SIZE = 5

        /** Number of setting slots.  */
        const val COUNT = 10

        /** Returned by [initialWindowSize] when no value is set.  */
        const val DEFAULT_INITIAL_WINDOW_SIZE = 65535
    }
}
