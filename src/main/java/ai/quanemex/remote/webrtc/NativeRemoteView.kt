/*
 * Shows remote WebRTC frames on a TextureView through a dedicated render thread that owns its own
 * EGL surface. The sink keeps only the newest frame in pending under frameLock and posts at most
 * one render at a time. render draws that frame aspect-fit and centred, optionally reads a marker
 * from its luma plane, and reports a receipt. The surface callbacks create, resize and tear down
 * the EGL surface on the render thread, and surfaceReady decides whether the sink accepts frames.
 * release() marks the view closed, drops the callbacks and frees GL objects and the thread last.
 */
package ai.quanemex.remote.webrtc

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.TextureView
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoFrameDrawer
import org.webrtc.VideoSink

class NativeRemoteView(context: Context) :
    TextureView(context),
    TextureView.SurfaceTextureListener {
    /**
     * Each frame is tagged with the context that is current when it arrives. render drops a frame
     * whose context no longer equals the current one, so changing any field discards frames still
     * in flight. An empty id makes the sink ignore frames.
     */
    data class PresentationContext(
        val id: String,
        val sourceWidth: Int = 0,
        val sourceHeight: Int = 0,
        val needsMarker: Boolean = false,
    )

    private val runtime = NativeRemoteRuntime.get(context)
    private val thread = HandlerThread("quanemex-rtc-render").apply { start() }
    private val handler = Handler(thread.looper)
    private val closed = AtomicBoolean(false)
    private val frameLock = Any()
    private var egl: EglBase? = null
    private var frameDrawer: VideoFrameDrawer? = null
    private var drawer: GlRectDrawer? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    /**
     * pending holds at most one retained frame, and scheduled stays true while a render post is
     * outstanding, so a burst of frames costs one post. Both are guarded by frameLock.
     */
    private var pending: Pending? = null
    private var scheduled = false
    private var surfaceReady = false

    @Volatile
    var presentationContext = PresentationContext("")

    @Volatile
    var onPresented: ((NativeFrameReceipt) -> Unit)? = null

    @Volatile
    var onFailure: ((String) -> Unit)? = null

    @Volatile
    var decodeMarker: ((ByteBuffer, Int, Int, Int) -> Long?)? = null

    private data class Pending(
        val frame: VideoFrame,
        val context: PresentationContext,
    )

    /**
     * Runs on the WebRTC delivery thread. Retaining the frame keeps it alive past this callback.
     * An older frame that was never rendered is released and replaced, so only the newest one is
     * drawn.
     */
    internal val sink =
        VideoSink { frame ->
            synchronized(frameLock) {
                if (closed.get() || !surfaceReady || presentationContext.id.isEmpty()) return@VideoSink
                frame.retain()
                pending?.frame?.release()
                pending = Pending(frame, presentationContext)
                if (!scheduled) {
                    scheduled = true
                    handler.post(::render)
                }
            }
        }

    init {
        surfaceTextureListener = this
        isOpaque = true
    }

    private fun fail(code: String) {
        runCatching { onFailure?.invoke(code) }
    }

    private fun render() {
        val item =
            synchronized(frameLock) {
                // Resetting scheduled before taking the frame lets the next arriving frame post a
                // fresh render while this one is still drawing.
                scheduled = false
                pending.also { pending = null }
            } ?: return
        try {
            val eglBase = egl ?: return
            if (closed.get() || !eglBase.hasSurface() || item.context != presentationContext ||
                surfaceWidth <= 0 || surfaceHeight <= 0
            ) {
                return
            }
            val width = item.frame.rotatedWidth
            val height = item.frame.rotatedHeight
            if (width <= 0 || height <= 0 || width > 16_384 || height > 16_384) return
            eglBase.makeCurrent()
            val sourceWidth = width.toDouble()
            val sourceHeight = height.toDouble()
            val visibleDisplayWidth: Double
            val visibleDisplayHeight: Double
            // The frame is contain-fitted to the context's source aspect, then fitted to the
            // surface. For example, a 1920x1080 frame with source 1600x1200 gives scale min(1.2,
            // 0.9) = 0.9 and a visible area of 1440x1080. On a 1080x1920 surface, scale =
            // min(0.75, 1.78) = 0.75, so the target is 1080x810, drawn at y offset (1920-810)/2 =
            // 555.
            if (item.context.sourceWidth > 0 && item.context.sourceHeight > 0) {
                val containFitScale =
                    minOf(
                        sourceWidth / item.context.sourceWidth.toDouble(),
                        sourceHeight / item.context.sourceHeight.toDouble(),
                    )
                visibleDisplayWidth = item.context.sourceWidth.toDouble() * containFitScale
                visibleDisplayHeight = item.context.sourceHeight.toDouble() * containFitScale
            } else {
                visibleDisplayWidth = sourceWidth
                visibleDisplayHeight = sourceHeight
            }
            val scale =
                minOf(
                    surfaceWidth / visibleDisplayWidth,
                    surfaceHeight / visibleDisplayHeight,
                )
            val targetWidth = (visibleDisplayWidth * scale).roundToInt().coerceAtLeast(1)
            val targetHeight = (visibleDisplayHeight * scale).roundToInt().coerceAtLeast(1)
            // Crop the frame around its centre to the visible source area.
            val matrix = Matrix()
            // The texture matrix is scaled about the centre (0.5, 0.5) by the visible/source
            // ratios. In the example above, that is 0.75 horizontally and 1 vertically.
            matrix.preTranslate(0.5f, 0.5f)
            matrix.preScale(
                (visibleDisplayWidth / sourceWidth).toFloat(),
                (visibleDisplayHeight / sourceHeight).toFloat(),
            )
            matrix.preTranslate(-0.5f, -0.5f)
            val marker =
                if (item.context.needsMarker) {
                    item.frame.buffer.toI420()?.let { i420 ->
                        try {
                            decodeMarker?.invoke(i420.dataY, i420.width, i420.height, i420.strideY)
                        } finally {
                            i420.release()
                        }
                    }
                } else {
                    null
                }
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            requireNotNull(frameDrawer).drawFrame(
                item.frame,
                drawer,
                matrix,
                (surfaceWidth - targetWidth) / 2,
                (surfaceHeight - targetHeight) / 2,
                targetWidth,
                targetHeight,
            )
            eglBase.swapBuffers()
            // The context is checked again after swapping, so a receipt is sent only if the view
            // is still open and the context is unchanged. width and height are the rotated
            // dimensions.
            if (!closed.get() && item.context == presentationContext) {
                onPresented?.invoke(
                    NativeFrameReceipt(
                        context = item.context.id,
                        width = width,
                        height = height,
                        rotation = item.frame.rotation,
                        timestampNs = item.frame.timestampNs,
                        presentedAtNs = System.nanoTime(),
                        marker = marker,
                    ),
                )
            }
        } catch (_: Exception) {
            // Any exception while drawing is reported as a failure code unless the view is closed.
            // The finally block still releases the retain taken in the sink.
            if (!closed.get()) fail("webrtc_render_failed")
        } finally {
            item.frame.release()
        }
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        if (closed.get()) return
        handler.post {
            if (closed.get()) return@post
            try {
                // The EGL context is created once, shares the runtime's context, and is reused
                // across surface recreations. An existing surface is released before the new
                // texture is bound.
                val eglBase = egl ?: EglBase.create(runtime.egl.eglBaseContext, EglBase.CONFIG_PLAIN).also { egl = it }
                if (eglBase.hasSurface()) eglBase.releaseSurface()
                eglBase.createSurface(surface)
                eglBase.makeCurrent()
                if (frameDrawer == null) frameDrawer = VideoFrameDrawer()
                if (drawer == null) drawer = GlRectDrawer()
                surfaceWidth = width
                surfaceHeight = height
                // The sink starts accepting frames only after the GL objects and sizes are in
                // place. The surface is then painted black.
                synchronized(frameLock) { surfaceReady = true }
                clearOnRenderThread()
            } catch (_: Exception) {
                fail("webrtc_render_unavailable")
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        if (closed.get()) return
        handler.post {
            // Sizes are written only on the render thread, so render reads them without locking.
            surfaceWidth = width
            surfaceHeight = height
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Frames stop being accepted immediately on the calling thread, and are discarded again on
        // the render thread to drop anything queued in between. Returning false leaves the texture
        // to be released here, after the EGL surface is detached.
        discardPending()
        val posted =
            handler.post {
                discardPending()
                try {
                    egl?.let {
                        it.detachCurrent()
                        if (it.hasSurface()) it.releaseSurface()
                    }
                } catch (_: Exception) {
                    if (!closed.get()) fail("webrtc_render_failed")
                } finally {
                    surface.release()
                }
            }
        // The render thread is gone, so release the texture here.
        if (!posted) surface.release()
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    /**
     * Drops the waiting frame and paints the surface black. surfaceReady is left unchanged, so
     * later frames are still shown.
     */
    fun clear() {
        synchronized(frameLock) {
            pending?.frame?.release()
            pending = null
        }
        if (!closed.get()) {
            handler.post {
                try {
                    clearOnRenderThread()
                } catch (_: Exception) {
                    fail("webrtc_render_failed")
                }
            }
        }
    }

    private fun clearOnRenderThread() {
        val eglBase = egl ?: return
        if (!eglBase.hasSurface()) return
        eglBase.makeCurrent()
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        eglBase.swapBuffers()
    }

    private fun discardPending() {
        synchronized(frameLock) {
            surfaceReady = false
            pending?.frame?.release()
            pending = null
        }
    }

    fun release() {
        // compareAndSet makes only the first call do the teardown. Emptying the context makes the
        // sink ignore new frames. GL objects are released on the render thread, and quitSafely
        // lets posts that are already queued run first.
        if (!closed.compareAndSet(false, true)) return
        presentationContext = PresentationContext("")
        onPresented = null
        onFailure = null
        discardPending()
        handler.post {
            runCatching { frameDrawer?.release() }
            frameDrawer = null
            runCatching { drawer?.release() }
            drawer = null
            runCatching { egl?.release() }
            egl = null
            thread.quitSafely()
        }
    }
}
