/*
 * Describes one video entry with its job, status, file, cost and editing settings; the model
 * defaults to VideoModel.HAILUO and the duration to 4.
 */
package it.zentenix.app

import it.zentenix.core.VideoEditor
import it.zentenix.core.VideoModel
import java.io.File

data class StudioVideo(
    val id: String,
    val jobId: String?,
    val baseUrl: String,
    val status: String,
    val created: Long,
    val file: File?,
    val costUsd: Double?,
    val model: VideoModel = VideoModel.HAILUO,
    val duration: Int = 4,
    val editor: VideoEditor? = null
) {
    /**
     * True only with a job id and a status of pending, in_progress or completed; a null jobId or
     * any other status gives false.
     */
    val recoverable get() = jobId != null && status in setOf("pending", "in_progress", "completed")
}
