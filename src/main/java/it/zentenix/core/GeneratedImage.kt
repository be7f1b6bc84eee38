/*
 * Holds one decoded image, its detected MIME type and the provider's cost when one was reported.
 */
package it.zentenix.core

data class GeneratedImage(val bytes: ByteArray, val mime: String, val costUsd: Double?)
