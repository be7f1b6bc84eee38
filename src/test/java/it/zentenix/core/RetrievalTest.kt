/*
 * Checks that Retrieval.select fits one drawer's memories and turns into a character budget. Each
 * test adds an item from drawer "other", and the expected result leaves that item out.
 */
package it.zentenix.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RetrievalTest {
    // Facts take a prefix of the picked list; once the budget is overdrawn every later item is dropped.
    @Test fun budgetStopsAtTheFirstItemThatDoesNotFit() {
        // With budget 25 the expected result is m1 alone (10 characters), and the drawer's one
        // turn is dropped as well.
        val memories = listOf(
            Memory(id = "m1", drawerId = "d", text = "a".repeat(10), createdAt = 3),
            Memory(id = "m2", drawerId = "d", text = "b".repeat(20), createdAt = 2),
            Memory(id = "m3", drawerId = "d", text = "c", createdAt = 1),
            Memory(id = "x", drawerId = "other", text = "d", createdAt = 4),
        )
        val turns = listOf(Turn(id = "t", drawerId = "d", user = "u", answer = "a"))
        assertEquals(ContextSelection(memories.take(1), emptyList()), Retrieval.select("a", "d", memories, turns, budget = 25))
    }

    @Test fun historyGetsWhatFactsLeaveInTimeOrder() {
        val memories = listOf(Memory(id = "m", drawerId = "d", text = "a".repeat(10)))
        val turns = listOf(
            Turn(id = "new", drawerId = "d", user = "u", answer = "a", createdAt = 2),
            Turn(id = "old", drawerId = "d", user = "u", answer = "a", createdAt = 1),
            Turn(id = "x", drawerId = "other", user = "u", answer = "a", createdAt = 3),
        )
        // Turns are given newest first but expected oldest first (createdAt 1, then 2). Both fit
        // in what the 10-character memory leaves of budget 14.
        assertEquals(listOf("old", "new"), Retrieval.select("u", "d", memories, turns, budget = 14).turns.map { it.id })
    }
}
