/*
 * A named drawer; id defaults to a random UUID, and updatedAt to the current epoch milliseconds.
 */
package it.zentenix.core

import java.util.UUID

data class Drawer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis(),
)
