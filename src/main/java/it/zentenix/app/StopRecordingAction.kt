/*
 * Callable wrapper that asks the view model to stop recording.
 */
package it.zentenix.app

class StopRecordingAction(
    private val viewModel: AssistantViewModel
) {
    operator fun invoke() {
        viewModel.stopRecording()
    }
}
