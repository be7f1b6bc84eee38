/*
 * Checks Prompts.parseRoute against two known drawers. A known drawer_id is kept and an unknown
 * one refused. A new name is matched to an existing drawer by its normalized name, confidence
 * outside 0 to 1 is refused, and tags are cleaned and capped.
 */
package it.zentenix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromptsTest {
    private val drawers = listOf(Drawer(id = "d1", name = "Calcio"), Drawer(id = "d2", name = "Città"))

    @Test fun existingIdIsKeptAndUnknownIdRefused() {
        assertEquals("d2", Prompts.parseRoute("""{"drawer_id":"d2","name":"x","confidence":0.9}""", drawers, "q").drawerId)
        assertThrows(IllegalArgumentException::class.java) {
            // Refused even though the name matches a drawer, so an unknown id is not rescued by
            // the name.
            Prompts.parseRoute("""{"drawer_id":"d9","name":"Calcio","confidence":0.9}""", drawers, "q")
        }
    }

    @Test fun newNameReusesTheDrawerWithTheSameNormalizedName() {
        // The JSON is wrapped in a code fence and has the string "null" as drawer_id. " CITTA! "
        // normalizes to the same name as Città, so the route reuses d2. Missing confidence becomes
        // 0.0 and a blank query falls back to the question.
        val route = Prompts.parseRoute("```json\n{\"drawer_id\":\"null\",\"name\":\" CITTA! \",\"query\":\" \"}\n```", drawers, "domanda")
        assertEquals("d2", route.drawerId)
        assertEquals(0.0, route.confidence, 0.0)
        assertEquals("domanda", route.query)
        // A name that matches no drawer leaves drawerId null, meaning a new drawer.
        assertNull(Prompts.parseRoute("""{"name":"Scuola","confidence":1}""", drawers, "q").drawerId)
    }

    @Test fun confidenceOutsideZeroToOneIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            Prompts.parseRoute("""{"name":"Scuola","confidence":1.5}""", drawers, "q")
        }
    }

    @Test fun tagsAreNormalizedDedupedAndLimited() {
        // "Serie A" and "serie-a" both become "serie a" and are kept once. The blank and the
        // number are dropped and "Èlite" loses its accent. That leaves six tags, and the list
        // keeps the first five, so "e" is cut.
        val raw = """{"name":"Scuola","confidence":0.8,"tags":["Serie A","serie-a"," ",3,"Èlite","b","c","d","e"]}"""
        assertEquals(listOf("serie a", "elite", "b", "c", "d"), Prompts.parseRoute(raw, drawers, "q").tags)
    }
}
