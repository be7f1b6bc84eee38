/*
 * Callable wrapper that forwards each draft string unchanged to the view model.
 */
package it.zentenix.app

class DraftAction(
    private val viewModel: AssistantViewModel
) {
    operator fun invoke(draftValue: String) {
        viewModel.draft(draftValue)
    }
}
