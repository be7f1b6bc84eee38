package it.zentenix.core

import java.io.IOException

/** The provider refused the image request with a client-side error status. */
class ImageRequestRejected(message: String) : IOException(message)
