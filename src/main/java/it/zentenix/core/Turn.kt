/*
 * Holds one immutable exchange of user text and answer within a drawer. The id and createdAt
 * default to a fresh random UUID and the current time in milliseconds.
 */
package it.zentenix.core

import java.util.UUID

data class Turn(
	val id: String = UUID.randomUUID().toString(),
	val drawerId: String,
	val user: String,
	val answer: String,
	val tags: List<String> = emptyList(),
	val contextIds: List<String> = emptyList(),
	val createdAt: Long = System.currentTimeMillis(),
	val timing: ResponseTiming? = null,
	val web: WebEvidence = WebEvidence(),
)
