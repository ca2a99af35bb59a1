// Test code: a plain stand-in for the screen-capture device, as Robolectric shadows. The
// projection manager hands out a projection that makes a real virtual display and calls its
// callbacks when stopped; the ImageReader hands over the frame a test drew as an RGBA image whose
// rows are wider than the image, as a device's are.
package com.zaltarix.drafter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader

/**
 * Every getMediaProjection call gets a new projection built through ShadowCapture's empty
 * constructor, whatever code and Intent it is given. The last one is kept in projection so a test
 * can stop it.
 */
@Implements(MediaProjectionManager::class)
class ShadowCaptureManager {
    @Implementation
    fun getMediaProjection(code: Int, data: Intent): MediaProjection =
        Shadow.newInstance(MediaProjection::class.java, arrayOf(Context::class.java, IMediaProjection::class.java,
            DisplayManager::class.java), arrayOf(RuntimeEnvironment.getApplication(), null, null)).also { projection = it }

    /**
     * Static and never cleared, so it holds the projection from the latest call, across tests too.
     */
    companion object { var projection: MediaProjection? = null }
}

@Implements(MediaProjection::class)
class ShadowCapture {
    /**
     * Kept in registration order, each with its handler, for stop.
     */
    private val callbacks = ArrayList<Pair<MediaProjection.Callback, Handler?>>()

    /**
     * An empty constructor, so the null binder and DisplayManager passed in are never touched.
     */
    @Implementation
    fun __constructor__(ctx: Context, impl: IMediaProjection?, displays: DisplayManager?) {}

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) { callbacks += callback to handler }

    /**
     * Forwards to the app's DisplayManager, whose method takes surface before flags; hence the
     * swapped order.
     */
    @Implementation
    fun createVirtualDisplay(name: String, w: Int, h: Int, dpi: Int, flags: Int, surface: Surface?,
                             callback: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay =
        RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
            .createVirtualDisplay(name, w, h, dpi, surface, flags, callback, handler)

    /**
     * A callback with a handler gets onStop posted to it, and the others get it at once. A test
     * must therefore run that handler's looper to see the stop.
     */
    @Implementation
    fun stop() { for ((cb, h) in callbacks) if (h != null) h.post { cb.onStop() } else cb.onStop() }
}

@Implements(ImageReader::class)
class ShadowFrameReader : ShadowImageReader() {
    /**
     * Counts every call, empty or not. A frame is handed over once, and next then goes back to
     * null.
     */
    @Implementation
    fun acquireLatestImage(): Image? { asked++; return next?.let { next = null; FrameImage(it) } }

    companion object {
        /**
         * Volatile, so a value set on the test thread is seen by whatever thread calls
         * acquireLatestImage.
         */
        @Volatile var next: Bitmap? = null
        @Volatile var asked = 0
    }

    private class FrameImage(private val frame: Bitmap) : Image() {
        /**
         * Rows are 16 pixels wider than the frame. A 1920-wide frame has a 7744-byte stride but
         * only 7680 bytes of pixels, so readers must step by getRowStride.
         */
        private val stride = (frame.width + 16) * 4
        /**
         * The frame is drawn into a wider bitmap whose extra columns stay transparent, then copied
         * out. copyPixelsToBuffer writes ARGB_8888 as R, G, B, A bytes, matching RGBA_8888. rewind
         * leaves the buffer at its start for readers.
         */
        private val pixels = ByteBuffer.allocate(stride * frame.height).also { buf ->
            val padded = Bitmap.createBitmap(frame.width + 16, frame.height, Bitmap.Config.ARGB_8888)
            Canvas(padded).drawBitmap(frame, 0f, 0f, null)
            padded.copyPixelsToBuffer(buf); buf.rewind()
        }
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = frame.width
        override fun getHeight() = frame.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = pixels
        })
        /**
         * Nothing to release; the buffer stays readable after close.
         */
        override fun close() {}
    }
}
