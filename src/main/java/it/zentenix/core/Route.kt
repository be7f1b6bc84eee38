/*
 * Immutable value pairing a nullable drawer id with query, confidence and clarification.
 */
package it.zentenix.core

data class Route(
    val drawerId: String?,
    val name: String,
    val description: String,
    val tags: List<String>,
    val query: String,
    val confidence: Double,
    val clarification: String = ""
)
