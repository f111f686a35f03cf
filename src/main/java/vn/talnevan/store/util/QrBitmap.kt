/*
 * Turns a string into a black-on-white QR code bitmap with ZXing, returning null instead of
 * throwing.
 */
package vn.talnevan.store.util

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrBitmap {

    /**
     * Encodes [data] as a QR image. [pixelSize] is clamped to [64, 1024].
     * @return null if [data] is blank or encoding fails.
     */
    fun encodeOrNull(data: String, pixelSize: Int): Bitmap? {
        if (data.isBlank()) return null
        // For example, 10 becomes 64 and 5000 becomes 1024.
        val size = pixelSize.coerceIn(64, 1024)
        return try {
            // A one-module quiet zone and medium error correction.
            val hints = mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
            )
            val matrix = QRCodeWriter().encode(
                data,
                BarcodeFormat.QR_CODE,
                size,
                size,
                hints
            )
            // Bitmap dimensions come from the matrix, not from size.
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            var i = 0
            for (y in 0 until h) {
                for (x in 0 until w) {
                    // Pixels are filled row by row, so index i equals y * w + x; set modules are
                    // opaque black and all others opaque white.
                    pixels[i++] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                it.setPixels(pixels, 0, w, 0, 0, w, h)
            }
        } catch (_: Exception) {
            null
        }
    }
}
