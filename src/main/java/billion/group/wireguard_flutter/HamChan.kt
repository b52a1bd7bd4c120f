package billion.group.wireguard_flutter

/** The rules of the blocking ("dead-end") tunnel: its TTL and its generations. */
object HamChan {
    const val TTL_MAC_DINH = 20_000L
    const val TTL_MIN = 1_000L
    const val TTL_MAX = 120_000L

    /** The TTL asked for by Dart (an int or a long), kept within [TTL_MIN, TTL_MAX]; missing gives the default. */
    fun ttlHopLe(ttlMs: Any?): Long =
        ((ttlMs as? Number)?.toLong() ?: TTL_MAC_DINH).coerceIn(TTL_MIN, TTL_MAX)

    /** The generation sent by Dart as an int or a long; anything else is none. */
    fun theHeTuDart(theHe: Any?): Int? = (theHe as? Number)?.toInt()

    /** An unblock lifts the block of its own generation only; one without a generation lifts any. */
    fun goKhiUnblock(theHe: Int?, theHeHienTai: Int): Boolean = theHe == null || theHe == theHeHienTai

    /** A TTL lifts the block only while it stands and is still the generation that set the TTL. */
    fun goKhiHetHan(theHe: Int, theHeHienTai: Int, dangChan: Boolean): Boolean =
        dangChan && theHe == theHeHienTai
}
