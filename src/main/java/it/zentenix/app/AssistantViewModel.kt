package it.zentenix.app

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zentenix.core.AssistantEngine
import it.zentenix.core.Drawer
import it.zentenix.core.InferenceClient
import it.zentenix.core.Memory
import it.zentenix.core.ProviderConfig
import it.zentenix.core.Turn
import it.zentenix.core.normalized
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssistantViewModel(app: Application) : AndroidViewModel(app) {
    private val store = LocalStore(app)
    private val settings = SettingsStore(app)
    private val inference = InferenceClient()
    private val engine = AssistantEngine(inference, store)
    private val recorder = VoiceRecorder()
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()
    private var request: Job? = null
    private var recordTimer: Job? = null

    init {
        viewModelScope.launch {
            val config = withContext(Dispatchers.IO) {
                // Config and lists load together off the main thread. The screen stays in the
                // loading state until both are done.
                settings.load().also { refresh() }
            }
            mutable.update { it.copy(config = config, loading = false) }
        }
    }

    private fun refresh() {
        val drawers = store.drawers()
        val turns = store.turns()
        val memories = drawers.flatMap { store.memories(it.id) }
        mutable.update { it.copy(drawers = drawers, turns = turns, memories = memories) }
    }

    /**
     * 16000 characters is the same limit document() enforces on the combined draft.
     */
    fun draft(text: String) = mutable.update { it.copy(draft = text.take(16000)) }

    fun newTopic() {
        if (state.value.busy) return
        stopRecording()
        mutable.update {
            it.copy(
                selectedDrawer = null,
                draft = "",
                attachment = null,
                notice = null,
                partialAnswer = "",
                pendingQuestion = "",
                hasPartial = false,
                seenTurnIds = it.turns.map(Turn::id).toSet(),
                newTopicPending = true,
            )
        }
    }

    fun openDrawer(id: String) {
        if (state.value.busy) return
        // Opening a drawer shows all of its turns and cancels a pending fresh conversation.
        mutable.update { it.copy(selectedDrawer = id, seenTurnIds = emptySet(), newTopicPending = false) }
    }

    fun select(id: String?) {
        if (state.value.busy) return
        mutable.update { it.copy(selectedDrawer = id) }
    }

    fun notice(message: String?) = mutable.update { it.copy(notice = message) }

    fun removeAttachment() = mutable.update { it.copy(attachment = null) }

    fun photo(uri: Uri) = background {
        val context = getApplication<Application>()
        try {
            val attachment = MediaInputs.photo(context, uri)
            mutable.update { it.copy(attachment = attachment) }
        } finally {
            // Photos taken through the app's own FileProvider point at temporary files, so they
            // are removed once read, even if reading fails. Photos picked from other apps are
            // never deleted.
            if (uri.authority == "${context.packageName}.files") {
                runCatching { context.contentResolver.delete(uri, null, null) }
            }
        }
    }

    fun document(uri: Uri) = background {
        val text = MediaInputs.text(getApplication(), uri)
        mutable.update {
            val draft = "${it.draft}\n$text".trim()
            // A throw inside update aborts the update and leaves the draft unchanged. background()
            // then shows the message as a notice.
            require(draft.length <= 16000) { "Testo complessivo troppo lungo." }
            it.copy(draft = draft)
        }
    }

    fun send() {
        val snapshot = state.value
        if (snapshot.busy || snapshot.recording) return
        // This text is only what the UI shows as the pending question. When the draft is blank it
        // falls back to the attachment label. The engine still receives the raw draft.
        val input = snapshot.draft.ifBlank { snapshot.attachment?.label.orEmpty() }
        mutable.update {
            it.copy(
                busy = true,
                status = "Inizio…",
                notice = null,
                streaming = true,
                partialAnswer = "",
                pendingQuestion = input,
                hasPartial = false,
                lastUpdatedAt = SystemClock.elapsedRealtime(),
            )
        }
        request = viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Starting from 0 means the first delta is always published. A later delta
                    // that arrives within 50 ms of the last publish is skipped. The final text
                    // comes from the stored turns reloaded by refresh().
                    var lastPublished = 0L
                    // The engine gets the snapshot taken before busy was set, so edits made during
                    // the request do not affect it.
                    engine.ask(
                        config = snapshot.config,
                        question = snapshot.draft,
                        attachment = snapshot.attachment,
                        selectedDrawer = snapshot.selectedDrawer,
                        freshConversation = snapshot.newTopicPending,
                        onDelta = { text ->
                            // Publish streamed text at most every 50 ms.
                            val now = SystemClock.elapsedRealtime()
                            if (now - lastPublished >= 50L) {
                                mutable.update { it.copy(partialAnswer = text) }
                                lastPublished = now
                            }
                        },
                        onDiagnostics = { status -> mutable.update { it.copy(status = status) } },
                    )
                }
                // Store reads run on IO. The answer reaches the UI through the reloaded turns
                // before the pending fields are cleared.
                withContext(Dispatchers.IO) { refresh() }
                mutable.update {
                    it.copy(
                        draft = "",
                        attachment = null,
                        notice = result.warning,
                        partialAnswer = "",
                        pendingQuestion = "",
                        newTopicPending = false,
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so cancel() really stops the coroutine. The finally
                // block still resets busy.
                throw error
            } catch (error: Exception) {
                notice(error.message ?: "Richiesta non riuscita. Riprova.")
            } finally {
                // Keep any partial answer visible after a failure or cancellation.
                mutable.update {
                    // hasPartial is true only when streamed text survived a failure or
                    // cancellation. On success partialAnswer was already cleared, so it stays
                    // false.
                    it.copy(
                        busy = false,
                        status = "",
                        streaming = false,
                        hasPartial = it.partialAnswer.isNotBlank(),
                    )
                }
            }
        }
    }

    fun cancel() {
        // request holds either the last send() or the last testConfig(). Both are blocked while
        // busy, so at most one is active.
        request?.cancel()
        notice("Richiesta annullata. Il messaggio resta pronto per riprovare.")
    }

    fun saveConfig(config: ProviderConfig) = background {
        settings.save(config)
        mutable.update { it.copy(config = settings.load(), notice = "Impostazioni salvate.", success = null) }
    }

    fun testConfig(config: ProviderConfig) {
        if (state.value.busy) return
        mutable.update { it.copy(busy = true, status = "Verifico il provider…", success = null) }
        request = viewModelScope.launch {
            try {
                inference.complete(
                    config,
                    config.model,
                    systemPrompt = "Rispondi solo OK.",
                    userMessage = "Test connessione",
                    maxTokens = 128,
                )
                mutable.update { it.copy(success = "Connessione riuscita · ${config.model}") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice(error.message ?: "Test non riuscito.")
            } finally {
                mutable.update { it.copy(busy = false, status = "") }
            }
        }
    }

    fun startRecording() {
        if (state.value.busy || state.value.recording) return
        runCatching {
            recorder.start()
        }.onSuccess {
            mutable.update { it.copy(notice = null, recording = true) }
            // Stop automatically after two minutes.
            recordTimer = viewModelScope.launch {
                delay(120_000L)
                stopRecording()
            }
        }.onFailure { notice(it.message ?: "Impossibile accedere al microfono.") }
    }

    fun stopRecording() {
        if (!state.value.recording) return
        // recording is set to false before stop(), so a second call returns early and never stops
        // the recorder twice.
        recordTimer?.cancel()
        mutable.update { it.copy(recording = false) }
        runCatching {
            recorder.stop()
        }.onSuccess { attachment ->
            mutable.update { it.copy(attachment = attachment) }
        }.onFailure { notice(it.message ?: "Audio non disponibile.") }
    }

    fun saveDrawer(id: String?, name: String, description: String, tags: String) = background {
        require(name.isNotBlank()) { "Dai un nome al cassetto." }
        require(
            store.drawers().none { it.id != id && normalized(it.name) == normalized(name) },
        ) { "Esiste già un cassetto con questo nome." }
        val drawer = Drawer(
            id ?: UUID.randomUUID().toString(),
            name.trim().take(50),
            description.take(180),
            tags.split(',')
                .map { normalized(it).take(32) }
                .filter(String::isNotBlank)
                .distinct()
                .take(12),
        )
        store.upsertDrawer(drawer)
        refresh()
    }

    fun deleteDrawer(id: String) = background {
        store.deleteDrawer(id)
        // The selection is cleared only when the deleted drawer was selected.
        if (state.value.selectedDrawer == id) mutable.update { it.copy(selectedDrawer = null) }
        refresh()
    }

    fun saveMemory(drawerId: String, id: String?, text: String) = background {
        require(text.isNotBlank()) { "Scrivi il ricordo." }
        if (id == null) store.addMemory(Memory(drawerId = drawerId, content = text.trim().take(1000)))
        else store.editMemory(id, text.trim().take(1000))
        refresh()
    }

    fun deleteMemory(id: String) = background {
        store.deleteMemory(id)
        refresh()
    }

    fun deleteTurn(id: String) = background {
        store.deleteTurn(id)
        refresh()
    }

    fun moveTurn(id: String, drawerId: String) = background {
        store.moveTurn(id, drawerId)
        refresh()
        notice("Conversazione e relativi ricordi spostati.")
    }

    fun export(uri: Uri) = background {
        val output = getApplication<Application>().contentResolver.openOutputStream(uri)
            ?: error("Impossibile scrivere il file.")
        output.use { it.write(store.export().toByteArray(Charsets.UTF_8)) }
        notice("Esportazione completata. Il file contiene ricordi e conversazioni, senza API key.")
    }

    fun erase() = background {
        // The recorder is stopped first so a running capture does not outlive the erase.
        stopRecording()
        store.erase()
        settings.clear()
        refresh()
        // Captured media left in the cache are deleted here. A missing folder gives null and is
        // skipped.
        getApplication<Application>().cacheDir.resolve("capture").listFiles()
            ?.filter(File::isFile)
            ?.forEach(File::delete)
        mutable.update {
            it.copy(
                config = ProviderConfig(),
                selectedDrawer = null,
                draft = "",
                attachment = null,
                notice = "Dati personali e API key eliminati.",
                success = null,
                partialAnswer = "",
                pendingQuestion = "",
                hasPartial = false,
            )
        }
    }

    /**
     * Single-flight guard: while busy, every action routed through here is ignored without a
     * message. block runs on IO, and any exception becomes a notice.
     */
    private fun background(block: () -> Unit) {
        if (state.value.busy) return
        mutable.update { it.copy(busy = true, status = "Aggiorno…") }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice(error.message ?: "Operazione non riuscita.")
            } finally {
                mutable.update { it.copy(busy = false, status = "") }
            }
        }
    }

    override fun onCleared() {
        // A recording still in progress is discarded rather than turned into an attachment before
        // the store closes.
        recorder.discard()
        store.close()
    }
}
