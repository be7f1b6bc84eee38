/*
 * Describes one saved image: its prompt, file, MIME type, creation time and optional cost.
 */
package it.zentenix.app

import java.io.File

data class StudioImage(val id: String, val prompt: String, val file: File, val mime: String, val created: Long, val costUsd: Double?)
