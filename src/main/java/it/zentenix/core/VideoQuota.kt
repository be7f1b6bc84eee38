/*
 * Tracks a refilling balance of video seconds, adding one second per four-hour interval up to 50.
 * Consume, refund and allowance all call advance first, so they act on the refilled balance. Each
 * returns a new copy that callers must keep.
 */
package it.zentenix.core

data class VideoQuota(
    val seconds: Int = INITIAL_SECONDS,
    val refilledAt: Long,
    // Latest time observed; advance never computes from an earlier time than this.
    val lastSeen: Long = refilledAt,
) {
    // Secondi guadagnati (fino al tetto) e cursore allineato ai multipli di ricarica.
    fun advance(now: Long): VideoQuota {
        // Clamping to lastSeen stops a clock moved backwards from undoing gains.
        val effectiveNow = maxOf(now, lastSeen)
        // Example: 9 hours after refilledAt gives 2 whole intervals, so 2 seconds.
        val gained = (effectiveNow - refilledAt).coerceAtLeast(0L) / REFILL_MS
        val gainedCapped = gained.coerceAtMost(MAX_SECONDS.toLong()).toInt()
        val total = (seconds + gainedCapped).coerceAtMost(MAX_SECONDS)
        // At the cap, refilledAt resets to now so no time is banked; otherwise it moves by whole
        // intervals, keeping the partial remainder.
        return copy(
            seconds = total,
            refilledAt = if (total == MAX_SECONDS) effectiveNow else refilledAt + gainedCapped * REFILL_MS,
            lastSeen = effectiveNow,
        )
    }

    fun allowance(now: Long): VideoAllowance {
        val current = advance(now)
        // Next refill time, or null when the balance is full.
        val remaining =
            if (current.seconds < MAX_SECONDS) current.refilledAt + REFILL_MS else null
        return VideoAllowance(current.seconds, remaining)
    }

    fun consume(now: Long, amount: Int): VideoQuota {
        require(amount in 1..MAX_SECONDS) { "Durata video non valida." }
        val current = advance(now)
        check(current.seconds >= amount) {
            "Secondi insufficienti: ne servono $amount, disponibili ${current.seconds}."
        }
        return current.copy(seconds = current.seconds - amount)
    }

    fun refund(now: Long, amount: Int): VideoQuota {
        require(amount in 0..MAX_SECONDS)
        // A refund above the available room is clipped at MAX_SECONDS.
        return advance(now).let { it.copy(seconds = (it.seconds + amount).coerceAtMost(MAX_SECONDS)) }
    }

    companion object {
        const val INITIAL_SECONDS = 50
        const val MAX_SECONDS = 50
        const val REFILL_MS = 4L * 60L * 60L * 1000L
    }
}
