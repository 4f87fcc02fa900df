/*
 * Encodes a string into a QR bit matrix with zxing and paints each module pixel by pixel onto an
 * ARGB bitmap, which is handed back as a Compose ImageBitmap.
 */
package io.vela.tv

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Renders text as a QR [ImageBitmap]. zxing runs on-device. Dark-on-white for reliable
 *  scanning. */
object Qr {
    fun bitmap(content: String, size: Int = 360): ImageBitmap {
        // Keeps a four-module quiet zone and medium error correction; UTF-8 lets non-ASCII content
        // encode.
        val hints = mapOf(
            EncodeHintType.MARGIN to 4,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        // Dimensions are read back from the matrix, since zxing can return one larger than the
        // requested size.
        val w = matrix.width
        val h = matrix.height
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0 until h) {
            for (x in 0 until w) {
                bmp.setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
            }
        }
        return bmp.asImageBitmap()
    }
}
