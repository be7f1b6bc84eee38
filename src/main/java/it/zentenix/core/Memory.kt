/*
 * One remembered fact tied to a drawer, with a random UUID id and the creation time as defaults.
 */
package it.zentenix.core

import java.util.UUID

data class Memory(
    val id: String = UUID.randomUUID().toString(),
    val drawerId: String,
    val text: String,
    val sourceTurnId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
