// Stand-in for ML Kit's Text result: blocks of lines, each with its text and its box in the
// image's pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect

/**
 * Unlike ML Kit's Text, there is no getText or block-level text.
 */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
