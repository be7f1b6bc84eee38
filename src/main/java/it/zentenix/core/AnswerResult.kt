/*
 * Holds a drawer, a turn, memory texts and an optional warning together.
 */
package it.zentenix.core

data class AnswerResult(val drawer: Drawer, val turn: Turn, val memories: List<String>, val warning: String?)
