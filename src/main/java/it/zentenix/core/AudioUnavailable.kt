/*
 * An IOException whose message reports that audio is unavailable.
 */
package it.zentenix.core

import java.io.IOException

class AudioUnavailable(message: String) : IOException(message)
