/*
 * Bitmap helpers that cut a tall bitmap into horizontal strips, decode hex-encoded image bytes
 * into a Bitmap and render any Drawable into a Bitmap. The hex path goes from string to bytes to
 * BitmapFactory, and a private overload adds scaling on top.
 */
package pt.xd.xdmapi.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class ImageUtils {

    companion object {

        fun splitBitmapBasedOnMaxHeight(bitmap: Bitmap, maxHeight: Int): List<Bitmap> {
            val result = mutableListOf<Bitmap>()
            // A bitmap no taller than maxHeight is returned as the only element rather than
            // copied.
            if (bitmap.height <= maxHeight) {
                result.add(bitmap)
            } else {
                var height = 0
                while (height < bitmap.height) {
                    // Example: height 250 with maxHeight 100 gives strips at y 0, 100 and 200 with
                    // heights 100, 100 and 50, and trimming the last one keeps createBitmap inside
                    // the source.
                    val chunkHeight = if (height + maxHeight > bitmap.height) bitmap.height - height else maxHeight
                    val newBitmap = Bitmap.createBitmap(bitmap, 0, height, bitmap.width, chunkHeight)
                    result.add(newBitmap)
                    height += maxHeight
                }
            }
            return result
        }

        /**
         * Reads two hex digits per byte, so "ff" becomes 255 and toByte wraps it to -1, while a
         * non-hex character throws NumberFormatException.
         */
        private fun convertHexadecimalToByteArray(hexadecimalImage: String) = hexadecimalImage
            .chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()

        fun convertHexadecimalToBitmap(hexadecimalImage: String): Bitmap{
            val byteArray = convertHexadecimalToByteArray(hexadecimalImage)
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }

        private fun convertHexadecimalToBitmap(hexadecimalImage: String, width : Int, height : Int): Bitmap {
            return Bitmap.createScaledBitmap(convertHexadecimalToBitmap(hexadecimalImage), width, height, true)

        }

        fun drawableToBitmap(drawable: Drawable): Bitmap {
            // A BitmapDrawable's own bitmap is returned as it is, so the caller shares it with the
            // drawable.
            if (drawable is BitmapDrawable) {
                if (drawable.bitmap != null) {
                    return drawable.bitmap
                }
            }

            // A side without an intrinsic size falls back to 1 pixel
            val bitmap: Bitmap = Bitmap.createBitmap(
                if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1,
                if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            // Bounds match the canvas so the drawable fills the whole bitmap.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            // Filling white first makes transparent areas of the drawable come out white.
            canvas.drawColor(Color.WHITE)
            drawable.draw(canvas)

            return bitmap
        }
    }

}
