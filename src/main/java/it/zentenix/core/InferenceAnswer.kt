/*
 * Pairs an answer's text with web evidence, defaulting to a new WebEvidence().
 */
package it.zentenix.core

data class InferenceAnswer(
    val text: String,
    val web: WebEvidence = WebEvidence(),
)
