package it.zentenix.core

import org.json.JSONException

/** Storage for drawers, their memories and conversation turns. */
interface MemoryStore {
    fun drawers(): List<Drawer>
    fun memories(drawerId: String): List<Memory>
    fun turns(drawerId: String? = null): List<Turn>
    /**
     * Saving may throw JSONException while turning the result into JSON.
     */
    @Throws(JSONException::class)
    fun saveResult(drawer: Drawer, turn: Turn, facts: List<String>)
}
