/*
 * Turns one user message, with an optional audio or image attachment, into an answered turn saved
 * under a drawer. ask validates input and transcribes audio, trying a fallback model if the first
 * is unavailable. It then picks a drawer: a forced one, one chosen by JevRouter, or one from an
 * analysis call that can also extract memories and read the image. It stops with
 * ClarificationNeeded on a weak route, otherwise it retrieves context from the store, streams the
 * answer, records timings and model-call counts, and writes everything in one saveResult call.
 * Local vars (message, warning, memories, inferenceCalls, selected) carry state between these
 * steps.
 */
package it.zentenix.core

import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

class AssistantEngine(
    private val inference: Inference,
    private val store: MemoryStore,
) {
    /**
     * Runs one user turn end to end and saves the result. [onAnswer] receives the
     * streamed answer text; [progress] receives short status lines.
     */
    suspend fun ask(
        config: ProviderConfig,
        text: String,
        attachment: Attachment? = null,
        fixedDrawerId: String? = null,
        newTopic: Boolean = false,
        onAnswer: (String) -> Unit = {},
        progress: (String) -> Unit = {},
    ): AnswerResult {
        // Monotonic start point; every timing in ResponseTiming is elapsed(started) read at some
        // step, so the figures are offsets from this instant.
        val started = System.nanoTime()
        config.validate()
        // Blank text is allowed only when an attachment is present; a spoken or photographed
        // request may carry no typed words.
        require(text.isNotBlank() || attachment != null) {
            "Scrivi un messaggio o aggiungi un allegato."
        }
        // Checked on the untrimmed text; audio can make the message longer, so the limit is
        // checked again after the transcript is merged.
        require(text.length <= 16_000) { "Testo troppo lungo: massimo 16.000 caratteri." }
        val drawers = store.drawers()
        // The forced id must still be in this snapshot of drawers; otherwise error() throws
        // IllegalStateException before any model call.
        val forced = fixedDrawerId?.let { id ->
            drawers.find { it.id == id } ?: error("Il cassetto selezionato non esiste più.")
        }
        var message = text.trim()
        var warning: String? = null
        var memories = emptyList<String>()
        var inferenceCalls = 0
        val analysisStart = elapsed(started)

        if (attachment?.kind == Attachment.Kind.AUDIO) {
            progress("Controllo la registrazione…")
            // The audibility check comes before any transcription, so a rejected recording never
            // reaches the model and is not counted in inferenceCalls.
            AudioGate.requireAudibleWav(attachment.bytes)
            coroutineContext.ensureActive()
            progress("Trascrivo l’audio…")
            inferenceCalls++
            val transcription = try {
                inference.transcribe(config, attachment)
            } catch (primary: AudioUnavailable) {
                coroutineContext.ensureActive()
                val fallback = config.fallbackAudioModel() ?: throw primary
                progress("Qwen Flash non disponibile · trascrivo con Qwen 1.7B…")
                inferenceCalls++
                inference.transcribe(config.copy(audioModel = fallback), attachment).also {
                    warning = "Audio trascritto con $fallback perché Qwen ASR Flash non era disponibile."
                }
            }.trim()
            // The model's marker for unintelligible audio counts as failure, just like an empty
            // transcript.
            require(transcription.isNotBlank() && !transcription.contains("[NON_COMPRENSIBILE]")) {
                "Non riesco a capire l’audio. Prova a registrare di nuovo."
            }
            // A spoken request may be empty; the transcript then becomes the request.
            message = if (message.isBlank()) transcription else "$message\n\n[Trascrizione audio]\n$transcription"
            require(message.length <= 16_000) {
                "Trascrizione e messaggio troppo lunghi. Prova una registrazione più breve."
            }
        }

        // Only image attachments are sent to the analysis call; an audio attachment has already
        // been turned into text.
        val image = attachment?.takeIf { it.kind == Attachment.Kind.IMAGE }
        // A replacement topic must not route on, inherit from, or append the previous turn.
        val previous = if (newTopic) null else store.turns().maxByOrNull { it.createdAt }

        // Asks Jev to choose the drawer for the current request.
        suspend fun classifyWithJev(): Drawer? {
            progress("Scelgo il cassetto con Jev…")
            val decisionRequest = JevRouter.request(message, drawers, previous)
            inferenceCalls++
            val decision = inference.decide(config, decisionRequest)
            return JevRouter.parse(decision, decisionRequest, drawers)
        }

        // Order of precedence: the forced drawer first, then Jev for text-only requests; with an
        // image, Jev waits until the image text has been added to the message.
        var selected = forced
        if (selected == null && image == null && config.usesJev()) {
            selected = classifyWithJev()
        }
        val route: Route

        // Fast path: with a drawer chosen, no image and no memory extraction, the analysis call is
        // skipped, so a forced drawer with text only costs one model call, the answer.
        if (selected != null && image == null && !config.remember) {
            // Continuing in the same drawer: the previous request helps retrieval.
            val routingText = if (previous != null && previous.drawerId == selected.id) {
                "$message\n${previous.user.take(600)}"
            } else {
                message
            }
            route = selectedRoute(message, selected, routingText)
        } else {
            val stage = when (image?.kind) {
                null -> "Scelgo il cassetto e preparo i ricordi…"
                Attachment.Kind.AUDIO -> "Ascolto l’audio e scelgo il cassetto…"
                Attachment.Kind.IMAGE -> "Leggo la foto e scelgo il cassetto…"
            }
            progress(stage)
            // The analysis prompt gets the routing data plus the forced drawer, whether memories
            // are wanted and the attachment kind.
            val routingInput = Prompts.jsonObject(Prompts.routingData(message, drawers, previous))
                .put("forced_drawer_id", selected?.id ?: JSONObject.NULL)
                .put("remember", config.remember)
                .put("attachment_kind", image?.kind?.name?.lowercase() ?: "none")
            val routeModel = when (image?.kind) {
                null -> config.model
                Attachment.Kind.AUDIO -> config.audioModel
                Attachment.Kind.IMAGE -> config.visionModel
            }
            inferenceCalls++
            val resultText = inference.complete(
                config, routeModel, Prompts.ANALYZE, routingInput.toString(), image,
                if (image == null) 1_400 else 2_800,
            )
            // resultText is kept as well, because parseRoute reads the raw text when no drawer was
            // selected.
            val result = Prompts.jsonObject(resultText)
            if (image != null) {
                val imageText = result.optString("attachment_text").trim()
                // The literal text "null" is rejected too, so a null field does not pass as image
                // content.
                require(
                    imageText.isNotBlank() && imageText != "null" &&
                        !imageText.contains("[NON_COMPRENSIBILE]"),
                ) { "Non riesco a leggere l’allegato. Prova una foto più nitida o registra di nuovo." }
                message = "$message\n\n[Contenuto immagine]\n$imageText"
                // Jev classifies again, now with the image text in the message, unless a drawer
                // was forced.
                if (forced == null && config.usesJev()) {
                    selected = classifyWithJev()
                }
            }
            if (config.remember) {
                val field = result.opt("memories")
                // A missing or non-array memories field only adds a warning; the turn is still
                // answered and saved with no memories.
                if (field !is JSONArray) {
                    warning = listOfNotNull(
                        warning,
                        "Il modello non ha restituito ricordi validi. La risposta è salvata; puoi aggiungere ricordi dal cassetto.",
                    ).joinToString("\n")
                } else {
                    // Each memory is trimmed and cut to 300 characters. Blanks and items matching
                    // the credential-like pattern are dropped, and duplicates are removed before
                    // keeping six: eight distinct valid items leave the first six.
                    memories = result.optJSONArray("memories").strings().map { it.trim().take(300) }
                        .filter { it.isNotBlank() && !Regex("(?i)(sk-[a-z0-9-]{12,}|api.?key|password|bearer\\s)").containsMatchIn(it) }
                        .distinct().take(6)
                }
            }
            route = if (selected != null) {
                // Text requests use the analysis query when present, capped at 4,000 characters;
                // image requests search with the full message, which now includes the image text.
                val retrievalQuery = if (image == null) {
                    result.optString("query").ifBlank { message }.take(4_000)
                } else {
                    message
                }
                selectedRoute(message, selected, retrievalQuery)
            } else {
                // No drawer chosen yet: route from the analysis JSON.
                Prompts.parseRoute(resultText, drawers, message)
            }
        }
        val analysisMs = elapsed(started) - analysisStart

        // selectedRoute always sets confidence 1.0, so the 0.55 threshold can only reject routes
        // from Prompts.parseRoute; a non-blank clarification stops any route.
        if (route.confidence < 0.55 || route.clarification.isNotBlank()) {
            throw ClarificationNeeded(
                route.clarification.ifBlank {
                    "A quale argomento ti riferisci? Puoi anche scegliere un cassetto prima di inviare."
                },
            )
        }

        // An unknown drawerId makes a new Drawer from the route's name, description and tags. An
        // existing one merges tags, keeping the last 12 distinct: 10 old plus 4 new leaves the
        // newest 12, so the 2 oldest are dropped.
        val existing = drawers.find { it.id == route.drawerId }
        val drawer = existing?.copy(
            tags = (existing.tags + route.tags).distinct().takeLast(12),
            updatedAt = System.currentTimeMillis(),
        ) ?: Drawer(name = route.name, description = route.description, tags = route.tags)

        val retrievalStarted = elapsed(started)
        progress("Recupero i ricordi · ${drawer.name}")
        val selection = Retrieval.select(
            route.query,
            drawer.id,
            store.memories(drawer.id),
            store.turns(drawer.id),
        )
        val answerInput = JSONObject()
            .put("context", Prompts.jsonObject(Prompts.context(drawer, selection)))
            .put("new_request", message)
            .put("current_date", LocalDate.now().toString())
            .put("timezone", ZoneId.systemDefault().id)
            .put("web_search_available", config.usesWebSearch())
            .toString()
        val retrievalMs = elapsed(started) - retrievalStarted

        progress(if (config.usesWebSearch()) "Preparo la risposta · web disponibile · ${drawer.name}" else "Rispondo · ${drawer.name}")
        val answerStarted = elapsed(started)
        var firstVisibleMs: Long? = null
        // Blank stream updates are ignored; the first non-blank one sets the time to first visible
        // text.
        val visibleListener: ((String) -> Unit) = { current ->
            if (current.isNotBlank()) {
                if (firstVisibleMs == null) firstVisibleMs = elapsed(started)
                onAnswer(current)
            }
        }
        inferenceCalls++
        val answer = inference.answer(
            config,
            Prompts.ANSWER,
            answerInput,
            visibleListener,
        )
        // Stop before saving if the request was cancelled.
        coroutineContext.ensureActive()
        val finished = elapsed(started)
        // If nothing visible was ever streamed, the time to first text equals the total time.
        val timing = ResponseTiming(
            analysisMs = analysisMs,
            retrievalMs = retrievalMs,
            answerMs = finished - answerStarted,
            firstTextMs = firstVisibleMs ?: finished,
            totalMs = finished,
            calls = inferenceCalls,
        )
        // Web sources are checked only after the answer, so this warning is added to any earlier
        // one, not put in its place.
        if (answer.web.searchRequests > 0 && answer.web.sources.isEmpty()) {
            warning = listOfNotNull(
                warning,
                "Il servizio segnala una ricerca web ma non ha restituito fonti consultabili. Le informazioni aggiornate non sono verificabili da questa risposta.",
            ).joinToString("\n")
        }

        // The ids of the memories and past turns given to the answer prompt are stored with the
        // turn as its context.
        val ids = selection.memories.map { it.id } + selection.turns.map { it.id }
        val turn = Turn(
            drawerId = drawer.id,
            user = message,
            answer = answer.text,
            tags = route.tags,
            contextIds = ids,
            timing = timing,
            web = answer.web,
        )
        // This is the only write to the store, and it comes after the cancellation check, so a
        // cancelled ask leaves the store unchanged.
        store.saveResult(drawer, turn, memories)
        return AnswerResult(drawer, turn, memories, warning)
    }

    /**
     * Any route built from an already chosen drawer reuses that drawer's fields and passes the
     * clarification check at full confidence.
     */
    private fun selectedRoute(message: String, drawer: Drawer, query: String = message): Route =
        Route(
            drawerId = drawer.id,
            name = drawer.name,
            description = drawer.description,
            tags = drawer.tags,
            query = query,
            confidence = 1.0,
        )

    /**
     * Integer division cuts off to whole milliseconds: 2,499,999 ns gives 2.
     */
    private fun elapsed(started: Long): Long = (System.nanoTime() - started) / 1_000_000
}
