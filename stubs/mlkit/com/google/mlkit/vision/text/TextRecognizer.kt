// Stand-in for ML Kit's TextRecognizer: the OCR is done for real by Debian's tesseract
// (tesseract-ocr, tesseract-ocr-eng), run on a worker thread; a failed run fails the task.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.util.concurrent.Executors

class TextRecognizer internal constructor() {

    @Volatile private var closed = false

    fun process(image: InputImage): Task<Text> = Tasks.call(worker) { check(!closed) { "recognizer closed" }; recognize(image) }

    /** Frees the recognizer: a task asked of it afterwards fails. */
    fun close() { closed = true }

    private fun recognize(image: InputImage): Text {
        val input = File.createTempFile("ocr", ".ppm")
        try {
            // Binary PPM: leptonica reads it without any image library on this side.
            input.outputStream().buffered().use { out ->
                out.write("P6\n${image.width} ${image.height}\n255\n".toByteArray())
                for (p in image.pixels) { out.write(p shr 16 and 255); out.write(p shr 8 and 255); out.write(p and 255) }
            }
            // The words come from tesseract's English model in sparse-text mode, not ML Kit's
            // model, so the wording and the grouping into lines and blocks can differ from ML
            // Kit's.
            val proc = ProcessBuilder("tesseract", input.path, "stdout", "--psm", "11", "-l", "eng", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = proc.inputStream.bufferedReader().readLines()
            if (proc.waitFor() != 0) throw IllegalStateException("tesseract failed (${proc.exitValue()})")
            return parse(tsv)
        } finally { input.delete() }
    }

    /** Words of the TSV (level 5) grouped into their lines, and lines into their blocks. */
    private fun parse(tsv: List<String>): Text {
        val blocks = LinkedHashMap<String, LinkedHashMap<String, MutableList<List<String>>>>()
        for (row in tsv.drop(1).map { it.split('\t') }) {
            if (row.size < 12 || row[0] != "5" || row[11].isBlank()) continue
            blocks.getOrPut(row[2]) { LinkedHashMap() }.getOrPut("${row[3]}.${row[4]}") { ArrayList() } += row
        }
        return Text(blocks.values.map { lines ->
            Text.TextBlock(lines.values.map { words ->
                val box = Rect()
                for (w in words) {
                    val (l, t, wd, h) = w.subList(6, 10).map(String::toInt)
                    box.union(l, t, l + wd, t + h)
                }
                Text.Line(words.joinToString(" ") { it[11].trim() }, box)
            })
        })
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }
    }
}
