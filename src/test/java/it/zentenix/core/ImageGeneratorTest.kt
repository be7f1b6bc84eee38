/*
 * Feeds ImageGenerator.parse hand-built provider replies. It checks that the MIME type comes from
 * the image bytes' header, that usage.cost becomes costUsd, and that anything but a single
 * recognised image raises IOException.
 */
package it.zentenix.core

import java.io.IOException
import java.util.Base64

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageGeneratorTest {
    /**
     * Builds a reply with a 0.04 usage cost and one b64_json entry per image, in the order given.
     */
    private fun reply(vararg images: ByteArray) = images.joinToString(",", """{"usage":{"cost":0.04},"data":[""", "]}") {
        """{"b64_json":"${Base64.getEncoder().encodeToString(it)}"}"""
    }

    /**
     * Pads each header with 16 zero bytes, so only the leading bytes decide the type.
     */
    private fun image(head: ByteArray) = head + ByteArray(16)

    @Test fun recognisesPngJpegAndWebp() {
        val png = image(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        val jpeg = image(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()))
        val webp = image("RIFF\u0000\u0000\u0000\u0000WEBP".toByteArray())
        val generator = ImageGenerator()
        assertEquals(listOf("image/png", "image/jpeg", "image/webp"), listOf(png, jpeg, webp).map { generator.parse(reply(it)).mime })
        assertEquals(0.04, generator.parse(reply(png)).costUsd!!, 0.0)
    }

    @Test fun refusesAnythingButOneKnownImage() {
        val jpeg = image(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()))
        // Each of these is refused: an unrecognised header, two images instead of one, and an
        // error with an empty data array.
        listOf(reply(image("GIF89a".toByteArray())), reply(jpeg, jpeg), """{"error":{},"data":[]}""").forEach {
            assertThrows(IOException::class.java) { ImageGenerator().parse(it) }
        }
    }
}
