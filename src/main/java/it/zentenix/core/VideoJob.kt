/*
 * Job record whose failed flag covers failed, cancelled or expired statuses.
 */
package it.zentenix.core

data class VideoJob(
    val id: String,
    val status: String,
    val costUsd: Double? = null,
) {
    val failed get(): Boolean = status in setOf("failed", "cancelled", "expired")
}
