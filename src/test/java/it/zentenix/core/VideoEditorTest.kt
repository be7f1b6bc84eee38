/*
 * Checks VideoEditor.problem, which gives the message for the first fault found for a chosen
 * VideoModel, or null when there is none. Also checks timeline, which lays the actions out as
 * VideoBeats covering seconds 0 to maxSeconds.
 */
package it.zentenix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VideoEditorTest {
    @Test fun problemReportsTheFirstFault() {
        // The order of checks shown is: the HAILUO model fault, then the missing team name, then
        // the duplicate action.
        val team = VideoEditor(actions = listOf(VideoAction.TEAM_FLAG, VideoAction.TEAM_FLAG))
        assertEquals("MiniMax non è più disponibile per nuove generazioni. Scegli un altro motore.", team.problem(VideoModel.HAILUO))
        assertEquals("Inserisci il nome della squadra per la bandiera (massimo 60 caratteri).", team.problem(VideoModel.WAN))
        assertEquals("Ogni azione può comparire una sola volta.", team.copy(team = "Roma").problem(VideoModel.WAN))
        // These four actions need 16 s. GROK's 15 s limit rejects them and WAN accepts them, while
        // maxSeconds 15 gives the editor's own limit message.
        val long = VideoEditor(maxSeconds = 16, actions = listOf(VideoAction.DANCE, VideoAction.COFFEE, VideoAction.GIFT, VideoAction.FLOWER))
        assertEquals(
            "La sequenza richiede 16 s, ma Grok Imagine Video arriva a 15 s. Rimuovi qualche azione o scegli un motore con durata maggiore.",
            long.problem(VideoModel.GROK),
        )
        assertNull(long.problem(VideoModel.WAN))
        assertEquals(
            "Per queste azioni servono almeno 16 secondi. Aumenta il massimo o rimuovi un’azione.",
            long.copy(maxSeconds = 15).problem(VideoModel.WAN),
        )
    }

    @Test fun timelineSpreadsSpareSecondsFromTheFirstBeat() {
        // SAD and ANGRY fill 9 s as 0 to 5 and 5 to 9, so the first beat is one second longer.
        // With 3 s they don't fit and the timeline is empty.
        val editor = VideoEditor(maxSeconds = 9, actions = listOf(VideoAction.SAD, VideoAction.ANGRY))
        assertEquals(listOf(VideoBeat(VideoAction.SAD, 0, 5), VideoBeat(VideoAction.ANGRY, 5, 9)), editor.timeline())
        assertEquals(emptyList<VideoBeat>(), editor.copy(maxSeconds = 3).timeline())
    }
}
