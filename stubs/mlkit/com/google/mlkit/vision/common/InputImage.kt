// Stand-in for ML Kit's InputImage (its recognizer is native Android code that can't run on the
// JVM): it holds the bitmap's pixels, taken when the image is made, for the tesseract stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val width: Int, val height: Int, val pixels: IntArray) {
    companion object {
        /**
         * rotationDegrees is ignored; ML Kit checks it and applies it.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val px = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return InputImage(bitmap.width, bitmap.height, px)
        }
    }
}
