/*
 * Holds the primary and fallback speech model identifier strings.
 */
package it.zentenix.core

object AudioModels {
    const val PRIMARY = "qwen/qwen3-asr-flash-2026-02-10"
    const val FALLBACK = "qwen/qwen3-asr-1.7b"
}
