package billion.group.wireguard_flutter

/** The wait of a tunnel restored at system start for its first handshake. */
object ExpiryWatch {
    enum class Verdict { OK, HET_HAN, HET_HAN_LOCKDOWN }

    /** A system start does nothing while a restore runs already (or when it is told it expired). */
    fun systemStartIsNoOp(hetHan: Boolean, dangChay: Boolean): Boolean = hetHan || dangChay

    /**
     * Polls [batTay] every [buocMs] until it holds ([Verdict.OK]) or [choMs] have passed while
     * [coMangNen] held (time without an underlying network does not count), all within [toiDaMs].
     * When the wait expires under lockdown ([docLockdown] true), dropping the tunnel would cut the
     * device off: [giuVaBao] is told, and the handshake is watched every [buocLockdownMs] until
     * [toiDaMs] from the start.
     */
    fun runWithLockdown(
        batTay: () -> Boolean,
        coMangNen: () -> Boolean,
        bayGio: () -> Long,
        ngu: (Long) -> Unit,
        docLockdown: () -> Boolean?,
        giuVaBao: () -> Unit,
        choMs: Long,
        toiDaMs: Long,
        buocMs: Long,
        buocLockdownMs: Long,
    ): Verdict {
        val batDau = bayGio()
        var daCho = 0L
        var truoc = batDau
        while (true) {
            if (batTay()) return Verdict.OK
            val t = bayGio()
            if (coMangNen()) daCho += t - truoc
            truoc = t
            if (daCho >= choMs || t - batDau >= toiDaMs) break
            ngu(buocMs)
        }
        if (docLockdown() != true) return Verdict.HET_HAN
        giuVaBao()
        while (bayGio() - batDau < toiDaMs) {
            ngu(buocLockdownMs)
            if (batTay()) return Verdict.OK
        }
        return Verdict.HET_HAN_LOCKDOWN
    }
}
