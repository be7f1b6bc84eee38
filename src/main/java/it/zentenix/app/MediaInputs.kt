package it.zentenix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import it.zentenix.core.Attachment
import java.io.ByteArrayOutputStream

/** Turns picked or captured content into what a request can carry. */
object MediaInputs {
    private const val MAX_SIDE = 2048
    private const val MAX_BYTES = 8 * 1024 * 1024
    private const val MAX_CHARS = 16_000

    /** Any photo the platform can decode becomes a JPEG of at most 2048 px a side and 8 MB. */
    fun photo(context: Context, uri: Uri): Attachment {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Foto non leggibile." }
        // Decoding at a power-of-two fraction keeps large camera photos within memory.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Foto non leggibile.")
        val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
            decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true,
        )
        var quality = 90
        var bytes: ByteArray
        do {
            bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
            quality -= 15
        } while (bytes.size > MAX_BYTES && quality > 0)
        require(bytes.size <= MAX_BYTES) { "Foto troppo grande (massimo 8 MB)." }
        return Attachment(Attachment.Kind.IMAGE, bytes, "Foto")
    }

    /** The document as UTF-8 text, within the 16,000 characters a request may hold. */
    fun text(context: Context, uri: Uri): String {
        // At most four bytes per character; reading stops once past that, so an over-long file is
        // told apart without being read whole.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            // readNBytes needs API 33; this bounded read works from API 26.
            ByteArrayOutputStream().also { output ->
                val chunk = ByteArray(8192)
                while (output.size() <= MAX_CHARS * 4) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    output.write(chunk, 0, read)
                }
            }.toByteArray()
        } ?: error("Documento non leggibile.")
        val text = String(bytes, Charsets.UTF_8).trim()
        require(bytes.size <= MAX_CHARS * 4 && text.length <= MAX_CHARS) { "Documento troppo lungo: massimo 16.000 caratteri." }
        require(text.isNotBlank()) { "Il documento è vuoto." }
        return text
    }
}
