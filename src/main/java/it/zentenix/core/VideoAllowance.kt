package it.zentenix.core

data class VideoAllowance(val seconds: Int, val nextSecondAt: Long?) {
    // Each further missing second becomes available four hours after the previous one.
    fun availableAt(requiredSeconds: Int) = if (seconds >= requiredSeconds) null
        else nextSecondAt?.plus((requiredSeconds - seconds - 1) * VideoQuota.REFILL_MS)
}
