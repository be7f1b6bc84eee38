/*
 * IOException carrying a rejected request's message.
 */
package it.zentenix.core

import java.io.IOException

internal class VideoRequestRejected(message: String) : IOException(message)
