package it.zentenix.app

import it.zentenix.core.Attachment
import it.zentenix.core.Drawer
import it.zentenix.core.Memory
import it.zentenix.core.ProviderConfig
import it.zentenix.core.Turn
import it.zentenix.core.VideoAllowance
import it.zentenix.core.VideoEditor
import it.zentenix.core.VideoModel

/** Everything the screens show, published by AssistantViewModel. */
data class UiState(
    val config: ProviderConfig = ProviderConfig(),
    val loading: Boolean = true,
    val drawers: List<Drawer> = emptyList(),
    val turns: List<Turn> = emptyList(),
    val memories: List<Memory> = emptyList(),
    val selectedDrawer: String? = null,
    val draft: String = "",
    val attachment: Attachment? = null,
    val notice: String? = null,
    val success: String? = null,
    val busy: Boolean = false,
    val status: String = "",
    val streaming: Boolean = false,
    val partialAnswer: String = "",
    val pendingQuestion: String = "",
    val hasPartial: Boolean = false,
    val seenTurnIds: Set<String> = emptySet(),
    val newTopicPending: Boolean = false,
    val lastUpdatedAt: Long = 0L,
    val recording: Boolean = false,
    val images: List<StudioImage> = emptyList(),
    val imagePrompt: String = "",
    val imageReference: Attachment? = null,
    val imageAllowance: ImageAllowance = ImageAllowance(0, ""),
    val imageGenerating: Boolean = false,
    val requestStartedAt: Long = 0L,
    val videos: List<StudioVideo> = emptyList(),
    val videoEditor: VideoEditor = VideoEditor(),
    val videoModel: VideoModel = VideoModel.WAN,
    val videoReference: Attachment? = null,
    val videoAudio: Attachment? = null,
    val videoAllowance: VideoAllowance = VideoAllowance(0, null),
    val videoWorking: Boolean = false,
    val videoStatus: String = "",
    val videoError: String? = null,
    val recordingForVideo: Boolean = false,
) {
    /** A send() is running: busy with the streamed answer under way. */
    val answerInFlight: Boolean get() = busy && streaming
}
