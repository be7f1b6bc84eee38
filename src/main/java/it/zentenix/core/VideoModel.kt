package it.zentenix.core

/**
 * Seconds bounds are inclusive; the resolution string is carried as given, never parsed here.
 */
enum class VideoModel(
    val id: String,
    val title: String,
    val minSeconds: Int,
    val maxSeconds: Int,
    val resolution: String,
) {
    WAN("alibaba/wan-3.0", "Alibaba Wan 3.0", 2, 30, "720p"),
    GROK("x-ai/grok-imagine-video", "Grok Imagine Video", 1, 15, "720p"),
    HEYGEN("heygen/avatar-iv", "HeyGen Avatar IV", 1, 30, "720p"),
    HAILUO("minimax/hailuo-3-max", "MiniMax Hailuo 3 Max", 5, 15, "768p");

    companion object {
        // Hailuo stays in the catalog but is not offered for selection.
        val available = listOf(WAN, GROK, HEYGEN)
        // Hailuo maps to HeyGen; any other unknown id falls back to WAN.
        fun selection(id: String): VideoModel {
            // Checked before the available lookup because HAILUO is deliberately absent from that
            // list.
            if (id == HAILUO.id) return HEYGEN
            return available.firstOrNull { it.id == id } ?: WAN
        }
    }
}
