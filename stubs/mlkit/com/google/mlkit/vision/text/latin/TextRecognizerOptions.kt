// Stand-in for ML Kit's Latin-script recognizer options; the tesseract stand-in reads English.
package com.google.mlkit.vision.text.latin

/**
 * No Builder here, unlike ML Kit's options.
 */
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
