/*
 * Checks nothing: it only produces a picture and a text dump of the first screen for a person to
 * look at.
 */
package com.zaltarix.drafter

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ApiServer

/** Starts the app in its host, Robolectric, with the API stand-in running: MainActivity created
 *  and resumed, its window drawn to target/main-screen.png and its visible texts printed.
 *  Not part of the test run: `mvn -B -q test -Dtest=LaunchApp`. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class LaunchApp {
    @Test fun launch() {
        ApiServer.start()
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // The bitmap takes the decor view's laid-out size, which follows the screen set by the
        // @Config qualifiers (xhdpi is 2 px per dp).
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/main-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/main-screen.png\n" + view.texts().joinToString("\n"))
    }
}
