/*
 * Builds the synthetic draft screens that CaptureServiceTest and DraftReaderTest feed in. Text is
 * drawn at raw pixel positions: the map top left, the phase centred, card stamps and names, and
 * the player name. Pick portraits and ban icons instead go through a Layout made from the
 * half-drawn bitmap. Its x, y and scale s map reference coordinates onto this 1920x1080 image.
 */
package com.zaltarix.drafter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

/** Test helper: draws a 1920x1080 draft screen as the game shows it, at the places that Layout,
 *  DraftReader and IconReader read. */
object DraftFrames {
    const val W = 1920
    const val H = 1080
    val BG = Color.rgb(30, 40, 90)
    val BLUE = Color.rgb(40, 90, 230)
    val RED = Color.rgb(220, 40, 40)
    val WHITE = Color.WHITE
    /**
     * Each character is one flat colour the icon reader can tell apart. getValue throws for a name
     * not listed here.
     */
    private val colors = mapOf("BOLT" to Color.rgb(240, 200, 40), "RAVEN" to Color.rgb(120, 60, 170),
        "TITAN" to Color.rgb(150, 90, 40), "NOVA" to Color.rgb(40, 190, 220), "SPARK" to Color.rgb(240, 130, 30),
        "GRIM" to Color.rgb(70, 70, 80), "ECHO" to Color.rgb(230, 110, 180), "FLINT" to Color.rgb(40, 80, 200))

    /** A stamp line ("BANNED", "PICKED") over a character's name, at column x; banner is the
     *  colour left of the stamp, and faint draws the name barely above the background. */
    class Card(val stamp: String, val name: String, val x: Int, val banner: Int = BG, val faint: Boolean = false)

    fun draw(map: String? = null, phase: String? = null, cards: List<Card> = emptyList(), me: String? = null,
             mySlot: Int = 0, picks: Map<Int, String> = emptyMap(), bans: Map<Int, String> = emptyMap(),
             signs: Boolean = true): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp).apply { drawColor(BG) }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WHITE; textSize = 44f; typeface = Typeface.DEFAULT_BOLD }
        val fill = Paint()
        map?.let { c.drawText(it, 40f, 80f, text) }
        phase?.let { c.drawText(it, W / 2f - text.measureText(it) / 2, 200f, text) }
        for (card in cards) {
            fill.color = card.banner; c.drawRect(card.x - 140f, 300f, card.x - 40f, 380f, fill)
            c.drawText(card.stamp, card.x.toFloat(), 350f, text)
            // The faint colour is only 14 above BG in each channel.
            val named = if (card.faint) Paint(text).apply { color = Color.rgb(44, 54, 104) } else text
            c.drawText(card.name, card.x + 10f, 430f, named)
        }
        val lay = Layout.of(W, H, 0, bmp::getPixel)
        val s = lay.s
        for ((slot, name) in picks) {
            // Slots 0 to 2 and 3 to 5 are the two sides' portrait columns.
            val x = lay.x(listOf(504, 737, 973, 1330, 1532, 1741)[slot]); val y = lay.y(801)
            fill.color = colors.getValue(name); c.drawRect(x + 12 * s, y + 39 * s, x + 177 * s, y + 149 * s, fill)
            // With signs false the green sign is left out, so a test can check that portraits
            // alone aren't taken.
            fill.color = Color.rgb(60, 220, 60); if (signs) c.drawRect(x + 155 * s, y + 124 * s, x + 212 * s, y + 177 * s, fill)
        }
        for ((i, name) in bans) {
            // i / 3 picks the column and i % 3 the row, so ban 4 sits in the second column's
            // middle row. Column x values reach past W, so they are reference coordinates.
            val x = lay.x(listOf(337, 2009)[i / 3]); val y = lay.y(listOf(781, 870, 962)[i % 3])
            fill.color = colors.getValue(name); c.drawRect(x.toFloat(), y.toFloat(), x + 74 * s, y + 74 * s, fill)
            fill.color = RED; if (signs) c.drawRect(x + 50 * s, y + 40 * s, x + 100 * s, y + 90 * s, fill)
        }
        // The name sits under its slot; mySlot 1 gives reference x 800.
        me?.let { c.drawText(it, lay.x(504 + 236 * mySlot + 60).toFloat(), 1050f, text) }
        return bmp
    }
}
