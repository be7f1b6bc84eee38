package it.zentenix.app

// Default content type for each studio image item: none.
object ImageStudioItemKey : (Any?) -> Nothing? {
    /**
     * Always null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
