/*
 * An Android ViewModel that keeps all screen state in one MutableStateFlow of UiState and drives
 * chat, drawers and memories, voice recording, and the image and video studios from it. Most
 * mutations go through background, which sets busy, runs a block on Dispatchers.IO, turns an
 * exception into a notice and clears busy again. Chat sending, provider tests and image generation
 * set busy themselves and keep their Job so it can be cancelled. The busy flag is the shared gate:
 * most entry points return at once while it is set. After each store change, refresh or
 * refreshVideos reloads the lists into state, and video work is chained through runVideo so only
 * one video job runs at a time.
 */
package it.zentenix.app

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.zentenix.core.AssistantEngine
import it.zentenix.core.Attachment
import it.zentenix.core.Drawer
import it.zentenix.core.ImageGenerator
import it.zentenix.core.ImageRequestRejected
import it.zentenix.core.InferenceClient
import it.zentenix.core.Memory
import it.zentenix.core.ProviderConfig
import it.zentenix.core.Turn
import it.zentenix.core.VideoAction
import it.zentenix.core.VideoAudio
import it.zentenix.core.VideoAudioHost
import it.zentenix.core.VideoAudioHosting
import it.zentenix.core.VideoEditor
import it.zentenix.core.VideoGenerator
import it.zentenix.core.VideoModel
import it.zentenix.core.VideoRequestRejected
import it.zentenix.core.normalized
import java.io.File
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.source

class AssistantViewModel(app: Application) : AndroidViewModel(app) {
    private val store = LocalStore(app)
    private val settings = SettingsStore(app)
    private val inference = InferenceClient()
    /**
     * The engine shares the same InferenceClient that testConfig calls directly, and the same
     * store that refresh reads, so turns it saves appear on the next refresh.
     */
    private val engine = AssistantEngine(inference, store)
    private val recorder = VoiceRecorder()
    /**
     * Every write goes through update, which retries its lambda until the compare-and-set
     * succeeds, so writers on the main thread and on IO threads do not lose each other's fields.
     */
    private val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()
    /**
     * Holds the latest chat request or provider test; cancel stops whichever of the two was
     * started last.
     */
    private var request: Job? = null
    private var recordTimer: Job? = null

    /**
     * Settings and the stored lists are read on IO; config and loading=false are published only
     * after both are read.
     */
    init {
        viewModelScope.launch {
            val config = withContext(Dispatchers.IO) {
                settings.load().also { refresh() }
            }
            mutable.update { it.copy(config = config, loading = false) }
        }
    }

    /**
     * Runs on the caller's thread and does blocking store reads, so callers invoke it inside an IO
     * context; memories are queried drawer by drawer and flattened into one list.
     */
    private fun refresh() {
        val drawers = store.drawers()
        val turns = store.turns()
        val memories = drawers.flatMap { store.memories(it.id) }
        mutable.update { it.copy(drawers = drawers, turns = turns, memories = memories) }
    }

    /**
     * The 16000-character cap matches the limit document enforces on appended text.
     */
    fun draft(text: String) = mutable.update { it.copy(draft = text.take(16000)) }

    /**
     * The ids of every turn already present are recorded in seenTurnIds, and newTopicPending is
     * passed as newTopic to the next ask and cleared only after a successful send.
     */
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

    /**
     * Opening a drawer cancels a pending new topic and empties the seen set, unlike select, which
     * changes only the selected drawer.
     */
    fun openDrawer(id: String) {
        if (state.value.busy) return
        mutable.update { it.copy(selectedDrawer = id, seenTurnIds = emptySet(), newTopicPending = false) }
    }

    fun select(id: String?) {
        if (state.value.busy) return
        mutable.update { it.copy(selectedDrawer = id) }
    }

    fun notice(message: String?) = mutable.update { it.copy(notice = message) }

    fun removeAttachment() = mutable.update { it.copy(attachment = null) }

    fun photo(uri: Uri) = background {
        val attachment = readPhoto(uri)
        mutable.update { it.copy(attachment = attachment) }
    }

    /** The photo behind uri as a JPEG attachment, for the chat and both studios. */
    private fun readPhoto(uri: Uri): Attachment {
        // The finally step deletes the source after reading, even when reading fails, but only for
        // a uri under this app's own packageName.files authority; a failed delete is ignored.
        val context = getApplication<Application>()
        try {
            return MediaInputs.photo(context, uri)
        } finally {
            if (uri.authority == "${context.packageName}.files") {
                runCatching { context.contentResolver.delete(uri, null, null) }
            }
        }
    }

    /**
     * The text is appended on a new line and the result trimmed, so with an empty draft "" and
     * text "abc" the draft becomes "abc" rather than "\nabc". A require failing inside the update
     * lambda leaves state unchanged and reaches background as a notice.
     */
    fun document(uri: Uri) = background {
        val text = MediaInputs.text(getApplication(), uri)
        mutable.update {
            val draft = "${it.draft}\n$text".trim()
            require(draft.length <= 16000) { "Testo complessivo troppo lungo." }
            it.copy(draft = draft)
        }
    }

    /**
     * The snapshot fixes draft, attachment, drawer and new-topic flag for the whole request, so
     * edits made while it runs do not affect it. pendingQuestion falls back to the attachment
     * label when the draft is blank.
     */
    fun send() {
        val snapshot = state.value
        if (snapshot.busy || snapshot.recording) return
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
                    // lastPublished is local to this call, so throttling restarts with each send
                    // and the first chunk is always published. A chunk arriving within 50 ms of
                    // the last publish is dropped, so the text kept after a failure can lag the
                    // last chunk received.
                    var lastPublished = 0L
                    engine.ask(
                        config = snapshot.config,
                        text = snapshot.draft,
                        attachment = snapshot.attachment,
                        fixedDrawerId = snapshot.selectedDrawer,
                        newTopic = snapshot.newTopicPending,
                        onAnswer = { text ->
                            // Publish streamed text at most every 50 ms.
                            val now = SystemClock.elapsedRealtime()
                            if (now - lastPublished >= 50L) {
                                mutable.update { it.copy(partialAnswer = text) }
                                lastPublished = now
                            }
                        },
                        progress = { status -> mutable.update { it.copy(status = status) } },
                    )
                }
                // The turns the engine stored are loaded before the draft is cleared, so the
                // answer is in the list when partialAnswer is emptied.
                withContext(Dispatchers.IO) { refresh() }
                // Draft and attachment are cleared only on success; after a failure or
                // cancellation they stay for a retry.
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
                // CancellationException is itself an Exception, so it is rethrown here first;
                // otherwise the next catch would swallow it and overwrite the cancel notice.
                throw error
            } catch (error: Exception) {
                notice(error.message ?: "Richiesta non riuscita. Riprova.")
            } finally {
                // Keep any partial answer visible after a failure or cancellation.
                mutable.update {
                    // After success partialAnswer was emptied, so hasPartial ends false; after a
                    // failure it keeps whatever text was last published.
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

    /**
     * The notice is set at once, even if no request is running; the cancelled job's finally clears
     * busy.
     */
    fun cancel() {
        request?.cancel()
        notice("Richiesta annullata. Il messaggio resta pronto per riprovare.")
    }

    fun saveConfig(config: ProviderConfig) = background {
        settings.save(config)
        // State takes the config as reloaded from settings rather than the passed object, and any
        // earlier test result in success is cleared.
        mutable.update { it.copy(config = settings.load(), notice = "Impostazioni salvate.", success = null) }
    }

    /**
     * Tests the config passed in, not the saved one, so settings can be checked before saving; the
     * result shows in success, a failure in notice.
     */
    fun testConfig(config: ProviderConfig) {
        if (state.value.busy) return
        mutable.update { it.copy(busy = true, status = "Verifico il provider…", success = null) }
        request = viewModelScope.launch {
            try {
                inference.complete(
                    config,
                    config.model,
                    system = "Rispondi solo OK.",
                    user = "Test connessione",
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

    /**
     * If the recorder fails to start, recording stays false and only a notice is shown; on success
     * a 120-second timer calls stopRecording.
     */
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
        // recordingForVideo is read before the update below resets it, because it decides whether
        // the clip becomes videoAudio or the chat attachment.
        val forVideo = state.value.recordingForVideo
        // When the timer itself calls this, cancelling its own job only marks it; the steps after
        // it do not suspend, so they still run.
        recordTimer?.cancel()
        mutable.update { it.copy(recording = false, recordingForVideo = false) }
        runCatching {
            recorder.stop()
        }.onSuccess { attachment ->
            mutable.update { if (forVideo) it.copy(videoAudio = attachment) else it.copy(attachment = attachment) }
        }.onFailure { notice(it.message ?: "Audio non disponibile.") }
    }

    fun saveDrawer(id: String?, name: String, description: String, tags: String) = background {
        // The duplicate check skips the drawer with the same id, so renaming a drawer to its own
        // name passes; names are compared after normalized.
        require(name.isNotBlank()) { "Dai un nome al cassetto." }
        require(
            store.drawers().none { it.id != id && normalized(it.name) == normalized(name) },
        ) { "Esiste già un cassetto con questo nome." }
        // A null id creates a new drawer with a random UUID. The name is trimmed and cut to 50
        // characters, the description cut to 180 untrimmed. Tags are split on commas, normalized,
        // cut to 32 characters each, blanks and duplicates dropped, and at most 12 kept, so
        // thirteen distinct tags keep only the first twelve.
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
        // The selection is cleared only when it pointed at the deleted drawer.
        if (state.value.selectedDrawer == id) mutable.update { it.copy(selectedDrawer = null) }
        refresh()
    }

    fun saveMemory(drawerId: String, id: String?, text: String) = background {
        require(text.isNotBlank()) { "Scrivi il ricordo." }
        // A null id adds a new memory to drawerId; otherwise the memory with that id is edited and
        // drawerId is not used. Text is trimmed and capped at 1000 characters either way.
        if (id == null) store.addMemory(Memory(drawerId = drawerId, text = text.trim().take(1000)))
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
        // A null stream from the resolver becomes an error, shown as a notice by background.
        val output = getApplication<Application>().contentResolver.openOutputStream(uri)
            ?: error("Impossibile scrivere il file.")
        output.use { it.write(store.export().toByteArray(Charsets.UTF_8)) }
        notice("Esportazione completata. Il file contiene ricordi e conversazioni, senza API key.")
    }

    /**
     * Order: stop recording, wipe store, image and video galleries and settings, publish the
     * emptied lists, delete the files directly inside cache/capture, then reset config in state to
     * a default ProviderConfig to match the cleared settings.
     */
    fun erase() = background {
        stopRecording()
        store.erase()
        images.eraseGallery(); mutable.update { it.copy(images = emptyList()) }
        videoStore.eraseGallery(); refreshVideos()
        settings.clear()
        refresh()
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
     * Calls made while busy are dropped without a notice. The launched job is not kept, so only
     * clearing the ViewModel cancels it, and a CancellationException is rethrown so it never
     * becomes a notice.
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

    // --- Mini video studio ---
    private val videoStore = VideoStore(app)
    private val videoGenerator = VideoGenerator()
    private val videoAudioHosting = VideoAudioHosting()
    /**
     * The last video job; runVideo waits for it to stop before starting the next.
     */
    private var videoRun: Job? = null

    /**
     * This block runs after videoStore is initialised, because property initialisers and init
     * blocks run in the order they appear.
     */
    init {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // A submission cut short by a closed process can no longer be followed: it is marked
                // unknown so it does not block new requests.
                videoStore.recoverInterruptedSubmissions()
                refreshVideos()
            }
        }
    }

    /**
     * Like refresh, it reads the store on the caller's thread, so callers wrap it in an IO
     * context.
     */
    private fun refreshVideos() {
        val videos = videoStore.videos()
        val allowance = videoStore.allowance()
        mutable.update { it.copy(videos = videos, videoAllowance = allowance) }
    }

    /**
     * A failed read leaves the previous allowance in state without any notice.
     */
    fun refreshVideoAllowance() {
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { videoStore.allowance() } }
                .onSuccess { allowance -> mutable.update { it.copy(videoAllowance = allowance) } }
        }
    }

    fun videoReference(uri: Uri) = background {
        val reference = readPhoto(uri)
        mutable.update { it.copy(videoReference = reference) }
    }

    /** The chosen length is brought within the new engine's maximum. */
    fun selectVideoModel(model: VideoModel) = mutable.update {
        // For example a chosen length of 10 s with a model whose maximum is 8 s becomes 8 s; a
        // shorter length is kept.
        it.copy(videoModel = model, videoEditor = it.videoEditor.copy(maxSeconds = it.videoEditor.maxSeconds.coerceAtMost(model.maxSeconds)))
    }

    /**
     * The whole editor is replaced as given, without the clamping that selectVideoModel applies.
     */
    fun editVideo(editor: VideoEditor) = mutable.update { it.copy(videoEditor = editor) }

    fun toggleVideoAction(action: VideoAction) = mutable.update {
        val actions = it.videoEditor.actions
        // Adding puts the action at the end of the list; removing drops it, so the remaining order
        // is kept.
        it.copy(videoEditor = it.videoEditor.copy(actions = if (action in actions) actions - action else actions + action))
    }

    /**
     * Moves by swapping with the item offset places away: in [A, B, C], moving C by -1 gives [A,
     * C, B], and moving A by 2 gives [C, B, A]. A missing action or a target outside the list
     * leaves state unchanged.
     */
    fun moveVideoAction(action: VideoAction, offset: Int) = mutable.update {
        val actions = it.videoEditor.actions.toMutableList()
        val from = actions.indexOf(action)
        if (from < 0 || from + offset !in actions.indices) return@update it
        Collections.swap(actions, from, from + offset)
        it.copy(videoEditor = it.videoEditor.copy(actions = actions))
    }

    /** Records the avatar's voice; it stops by itself at the video's length. */
    fun startVideoRecording() {
        // maxSeconds is read after the recorder starts, so a length of 8 s stops recording after
        // 8000 ms; recordingForVideo sends the clip to videoAudio.
        if (state.value.busy || state.value.recording) return
        runCatching {
            recorder.start()
        }.onSuccess {
            mutable.update { it.copy(notice = null, recording = true, recordingForVideo = true) }
            val seconds = state.value.videoEditor.maxSeconds
            recordTimer = viewModelScope.launch {
                delay(seconds * 1_000L)
                stopRecording()
            }
        }.onFailure { notice(it.message ?: "Impossibile accedere al microfono.") }
    }

    fun importVideoAudio(uri: Uri) = background {
        // A null stream from the resolver becomes an error, shown as a notice by background.
        val input = getApplication<Application>().contentResolver.openInputStream(uri) ?: error("Audio non leggibile.")
        val bytes = input.source().buffer().use { source ->
            // 30 s of 16 kHz mono 16-bit PCM and the WAV header; one byte more is read to tell a
            // longer file apart without reading it whole.
            source.request(960_045L)
            require(source.buffer.size <= 960_044L) { "Audio troppo lungo: massimo 30 s." }
            // The check passed only if fewer bytes than requested were there, so the source is
            // exhausted and the buffer already holds the whole file.
            source.readByteArray()
        }
        val audio = Attachment(Attachment.Kind.AUDIO, bytes, "Audio WAV importato")
        // The result of prepare is not kept; the imported bytes are stored as read, and an
        // exception from prepare leaves videoAudio unchanged and shows as a notice.
        VideoAudio.prepare(audio, state.value.videoEditor.maxSeconds)
        mutable.update { it.copy(videoAudio = audio) }
    }

    fun removeVideoAudio() = mutable.update { it.copy(videoAudio = null) }

    fun clearVideoError() = mutable.update { it.copy(videoError = null) }

    /**
     * Nothing happens without a reference photo. Steps run in order: validate, upload the voice
     * (HeyGen only), reserve seconds, submit, mark accepted and follow the job, all from one
     * snapshot.
     */
    fun generateVideo() {
        val snapshot = state.value
        val reference = snapshot.videoReference
        if (snapshot.busy || snapshot.recording || snapshot.videoWorking || reference == null) return
        runVideo {
            videoGenerator.validate(snapshot.config, reference)
            // HeyGen reads the voice from a link, so it is uploaded before any second is reserved:
            // a failed upload consumes nothing.
            val audio = if (snapshot.videoModel == VideoModel.HEYGEN) {
                mutable.update { it.copy(videoStatus = "Carico la voce…") }
                val voice = requireNotNull(snapshot.videoAudio) { "Registra l’audio per animare il ritratto con HeyGen." }
                videoAudioHosting.upload(VideoAudioHost(), voice, snapshot.videoEditor.maxSeconds)
            } else null
            mutable.update { it.copy(videoStatus = "Invio la richiesta…") }
            val id = withContext(Dispatchers.IO) {
                // The reservation records base URL, model and editor, so collectVideo can later
                // poll the server the job was sent to.
                videoStore.reserve(snapshot.config.baseUrl, snapshot.videoModel, snapshot.videoEditor).also { refreshVideos() }
            }
            val job = try {
                videoGenerator.submit(snapshot.config, reference, snapshot.videoModel, snapshot.videoEditor, audio)
            } catch (error: VideoRequestRejected) {
                // Refused by the provider: nothing started, so the seconds go back.
                withContext(Dispatchers.IO) { videoStore.rejected(id); refreshVideos() }
                // The rejection is rethrown as a new error carrying the provider's message plus a
                // note that the seconds were returned; runVideo shows it as videoError.
                error("${error.message}\nI secondi sono stati restituiti.")
            } catch (error: Exception) {
                // Any other failure may have started a job: the seconds stay counted.
                withContext(Dispatchers.IO) { videoStore.uncertain(id); refreshVideos() }
                throw error
            }
            withContext(Dispatchers.IO) { videoStore.accepted(id, job); refreshVideos() }
            // The video is read back from the refreshed list, so collectVideo starts from the
            // stored job id and status.
            collectVideo(state.value.videos.first { it.id == id })
        }
    }

    /** Follows the pending request again, at once. */
    fun recoverVideo() {
        // Only the first recoverable video is followed, and nothing happens while busy; runVideo
        // stops any running video job first.
        val video = state.value.videos.firstOrNull { it.recoverable } ?: return
        if (state.value.busy) return
        runVideo { collectVideo(video) }
    }

    /** Polls until the job ends, then downloads the clip and keeps it in the gallery. */
    private suspend fun collectVideo(video: StudioVideo) {
        // The job is asked for where it was sent, even if the settings changed since.
        val config = state.value.config.copy(baseUrl = video.baseUrl)
        // A video without a job id fails here and shows as videoError.
        val jobId = requireNotNull(video.jobId)
        var status = video.status
        // The loop starts from the stored status, so an already completed job goes straight to
        // download. Each poll is saved and published; it waits 10 s between polls and ends only on
        // completion, failure or cancellation.
        while (status != "completed") {
            mutable.update { it.copy(videoStatus = "${video.model.title} sta girando il mini video…") }
            val job = videoGenerator.poll(config, jobId)
            withContext(Dispatchers.IO) { videoStore.accepted(video.id, job); refreshVideos() }
            check(!job.failed) { "Il provider non ha completato il mini video. I secondi restano conteggiati." }
            status = job.status
            if (status != "completed") delay(10_000)
        }
        mutable.update { it.copy(videoStatus = "Scarico il mini video…") }
        // The store chooses the target file; only after the download ends is the clip saved under
        // the video's id.
        val target = videoStore.downloadFile(video.id)
        videoGenerator.download(config, jobId, target)
        withContext(Dispatchers.IO) { videoStore.save(video.id, target); refreshVideos() }
    }

    /**
     * One video operation at a time: a new one waits for the previous to stop. Failures are shown
     * in the studio as videoError.
     */
    private fun runVideo(block: suspend () -> Unit) {
        // previous is captured before videoRun is replaced, so the new job waits for exactly the
        // earlier one. cancelAndJoin lets that job's finally set videoWorking to false before this
        // job sets it to true again.
        val previous = videoRun
        videoRun = viewModelScope.launch {
            previous?.cancelAndJoin()
            mutable.update { it.copy(videoWorking = true, videoStatus = "Preparo la richiesta…", videoError = null) }
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(videoError = error.message ?: "Mini video non riuscito.") }
            } finally {
                mutable.update { it.copy(videoWorking = false, videoStatus = "") }
            }
        }
    }

    /** A recoverable request is abandoned (its recovery stops first), any other video deleted. */
    fun deleteVideo(id: String, recoverable: Boolean) {
        // Cancelling first stops any polling on that request from writing its record again while
        // it is abandoned.
        if (recoverable) videoRun?.cancel()
        background {
            if (recoverable) videoStore.abandon(id) else videoStore.delete(id)
            refreshVideos()
        }
    }

    fun exportVideo(id: String, uri: Uri) = background {
        // The file is looked up in the store, not in state; a missing video or a video without a
        // file becomes an error.
        val file = videoStore.videos().firstOrNull { it.id == id }?.file ?: error("Mini video non trovato.")
        val output = getApplication<Application>().contentResolver.openOutputStream(uri)
            ?: error("Impossibile scrivere il file.")
        output.use { target -> file.inputStream().use { it.copyTo(target) } }
        notice("Mini video salvato.")
    }

    // --- Image studio ---
    private val images = ImageStore(app)
    private val imageGenerator = ImageGenerator()
    /**
     * Holds the running image request so cancelGeneration can cancel it.
     */
    private var imageRequest: Job? = null

    /**
     * This block runs after images is initialised; the gallery and the allowance are read in two
     * separate IO jobs.
     */
    init {
        // The gallery and the day's allowance load off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val gallery = images.images()
            mutable.update { it.copy(images = gallery) }
        }
        refreshImageAllowance()
    }

    /**
     * 4000 characters is the longest prompt ImageGenerator accepts.
     */
    fun imagePrompt(text: String) = mutable.update { it.copy(imagePrompt = text.take(4000)) }

    /**
     * The reference photo is read like the other photos, and the chat source file is deleted after
     * reading.
     */
    fun imageReference(uri: Uri) = background {
        val reference = readPhoto(uri)
        mutable.update { it.copy(imageReference = reference) }
    }

    fun removeImageReference() = mutable.update { it.copy(imageReference = null) }

    /**
     * A blank prompt or busy state makes the call a no-op; a reference photo is optional. Busy is
     * set here rather than through background so the job can be kept and cancelled.
     */
    fun generateImage() {
        val snapshot = state.value
        if (snapshot.busy || snapshot.imagePrompt.isBlank()) return
        mutable.update {
            it.copy(
                busy = true,
                status = "Genero l'immagine…",
                notice = null,
                imageGenerating = true,
                requestStartedAt = SystemClock.elapsedRealtime(),
            )
        }
        imageRequest = viewModelScope.launch {
            try {
                val image = withContext(Dispatchers.IO) {
                    // Settings that never let the request leave are refused before a try is
                    // counted, as the video studio does.
                    snapshot.config.validate()
                    // The try is counted before the request leaves: a cancelled or uncertain one
                    // stays counted, only a request the provider refused is given back.
                    val id = images.reserve()
                    // The prompt goes out as typed, but it is saved trimmed under the reserved id.
                    val generated = try {
                        imageGenerator.generate(snapshot.config, snapshot.imagePrompt, snapshot.imageReference)
                    } catch (error: ImageRequestRejected) {
                        // Only a provider rejection gives the try back; the error is still
                        // rethrown and shown as a notice.
                        images.releaseRejected(id)
                        throw error
                    }
                    images.save(id, snapshot.imagePrompt.trim(), generated)
                }
                // The newest image comes first, as in ImageStore.images().
                mutable.update { it.copy(images = listOf(image) + it.images) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                notice(error.message ?: "Generazione non riuscita. Il tentativo resta conteggiato per oggi.")
            } finally {
                mutable.update { it.copy(busy = false, status = "", imageGenerating = false) }
                // The allowance is reloaded after every outcome, so a released try shows again at
                // once.
                refreshImageAllowance()
            }
        }
    }

    /**
     * The notice is set at once, even if no generation is running; the cancelled job's finally
     * clears busy.
     */
    fun cancelGeneration() {
        imageRequest?.cancel()
        notice("Generazione annullata. Il tentativo resta conteggiato per oggi.")
    }

    /**
     * The day's allowance is read on an IO thread and published as it comes, separately from any
     * gallery update.
     */
    fun refreshImageAllowance() {
        viewModelScope.launch(Dispatchers.IO) {
            val allowance = images.allowance()
            mutable.update { it.copy(imageAllowance = allowance) }
        }
    }

    fun deleteImage(id: String) = background {
        images.delete(id)
        // The image is removed from the list in state by id rather than by reloading the gallery.
        mutable.update { it.copy(images = it.images.filter { image -> image.id != id }) }
    }

    fun exportImage(id: String, uri: Uri) = background {
        // The image is looked up in state, so only one already loaded in the gallery can be
        // exported.
        val image = state.value.images.firstOrNull { it.id == id } ?: error("Immagine non trovata.")
        val output = getApplication<Application>().contentResolver.openOutputStream(uri)
            ?: error("Impossibile scrivere il file.")
        output.use { image.file.inputStream().use { input -> input.copyTo(it) } }
        notice("Immagine salvata sul dispositivo.")
    }

    /**
     * Recorder and stores are released here; the framework cancels viewModelScope when the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        recorder.discard()
        store.close()
        images.close()
        videoStore.close()
    }
}
