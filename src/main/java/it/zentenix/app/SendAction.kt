/*
 * Callable wrapper that triggers the view model's send with no arguments.
 */
package it.zentenix.app

class SendAction(
    private val viewModel: AssistantViewModel
) {
    operator fun invoke() {
        viewModel.send()
    }
}
