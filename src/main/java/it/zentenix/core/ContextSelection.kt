/*
 * Pairs a selected list of memories with a selected list of turns.
 */
package it.zentenix.core

data class ContextSelection(val memories: List<Memory>, val turns: List<Turn>)
