/*
 * Renders a binary glTF model with Filament into a TextureView's surface, on its own background
 * thread. All Filament state is used only on that thread. Public methods and the surface listener
 * post work to its handler, so scene loading, swap chain setup, resizing, drag input and teardown
 * run in the order they were posted. A Choreographer frame loop runs only while the renderer is
 * active and both the engine and the swap chain exist. Each frame asks RingSceneMotion for the
 * model transform and then draws. The swap chain is created by whichever finishes second: the
 * scene load or the arrival of the surface.
 */
package com.belmevo.app.ui.components

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import android.view.TextureView
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.Gltfio
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.Utils
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class RingRenderer(
    private val context: Context,
    private val glbAsset: String,
) {
    /**
     * The thread is started as soon as the renderer is constructed, and it lives until release()
     * quits it. Every handler.post below runs on it.
     */
    private val thread = HandlerThread("QuanemexRing").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * Null means the scene was never loaded, failed to load, or has been torn down. Most
     * render-thread steps check it first and return when it is null.
     */
    private var engine: Engine? = null
    private lateinit var renderer: Renderer
    private lateinit var scene: Scene
    private lateinit var view: View
    private lateinit var camera: Camera
    /**
     * Zero means no entity has been created yet, which destroyFilament uses to skip destroying it.
     */
    private var cameraEntity = 0
    private var lightEntity = 0
    private var assetLoader: AssetLoader? = null
    private var resourceLoader: ResourceLoader? = null
    private var materialProvider: UbershaderProvider? = null
    private var asset: FilamentAsset? = null
    private var indirectLight: IndirectLight? = null
    private var iblTexture: Texture? = null
    private var swapChain: SwapChain? = null
    private var surface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Both values are set by loadModel and passed to motion.transform on every frame. With no
     * model loaded they keep the origin and a scale of 1.
     */
    private var modelCenter = floatArrayOf(0f, 0f, 0f)
    private var normalizeScale = 1f
    private val motion = RingSceneMotion()

    private var active = false
    /**
     * True while a frame callback is posted, so scheduleFrame never queues a second one.
     */
    private var looping = false
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var choreographer: Choreographer? = null

    /**
     * looping is cleared first so that scheduleFrame at the end can post again. Any early return
     * (no engine, no swap chain, inactive) does not repost, and that ends the loop. When
     * beginFrame skips a frame, the loop still continues.
     */
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            looping = false
            val localEngine = engine ?: return
            val chain = swapChain ?: return
            if (!active) return
            animate(localEngine, frameTimeNanos)
            if (renderer.beginFrame(chain, frameTimeNanos)) {
                renderer.render(view)
                renderer.endFrame()
            }
            scheduleFrame()
        }
    }

    val surfaceListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            // The buffer size is set at once on the calling thread, and the Surface itself is
            // wrapped later on the render thread.
            texture.setDefaultBufferSize(width, height)
            handler.post {
                surfaceTexture = texture
                surface = Surface(texture)
                surfaceWidth = width
                surfaceHeight = height
                createSwapChain()
            }
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            texture.setDefaultBufferSize(width, height)
            handler.post {
                surfaceWidth = width
                surfaceHeight = height
                resize()
            }
        }

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            // The texture is released on the render thread; release it here only if that thread is gone.
            handler.post { destroySurface() }.also { if (!it) texture.release() }
            // Returning false keeps the TextureView from releasing the SurfaceTexture, because
            // destroySurface releases it once the swap chain is gone.
            return false
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    }

    init {
        // Posted during construction, so loading runs ahead of any surface or input work that is
        // posted later.
        handler.post { loadScene() }
    }

    fun setActive(value: Boolean) {
        handler.post {
            active = value
            if (value) scheduleFrame() else stopFrameLoop()
        }
    }

    fun beginDrag() {
        // The timestamp is taken when the call is made, not when the handler gets to it, so queue
        // delay does not skew drag timing.
        val timestamp = System.nanoTime()
        handler.post { motion.beginDrag(timestamp) }
    }

    fun drag(horizontalDp: Float, verticalDp: Float) {
        handler.post { motion.drag(horizontalDp, verticalDp) }
    }

    fun endDrag() {
        val timestamp = System.nanoTime()
        handler.post { motion.endDrag(timestamp) }
    }

    fun release() {
        handler.post {
            stopFrameLoop()
            destroyFilament()
            // quitSafely lets tasks already queued finish. Later posts return false and are
            // dropped, which the destroyed-texture callback above relies on.
            thread.quitSafely()
        }
    }

    private fun scheduleFrame() {
        // Starting is a no-op until all four conditions hold. Callers therefore just call it after
        // any state change that might let the loop start.
        if (looping || !active || engine == null || swapChain == null) return
        looping = true
        // Choreographer.getInstance returns the instance for the calling thread's looper, so
        // frames are delivered on this render thread.
        val choreographer = choreographer ?: Choreographer.getInstance().also { choreographer = it }
        choreographer.postFrameCallback(frameCallback)
    }

    private fun stopFrameLoop() {
        if (!looping) return
        looping = false
        choreographer?.removeFrameCallback(frameCallback)
    }

    private fun loadScene() {
        try {
            Utils.init()
            Gltfio.init()
            initFilament()
        } catch (throwable: Throwable) {
            Log.w(TAG, "ring scene unavailable", throwable)
            destroyFilament()
            return
        }
        // This creates the swap chain only if the surface arrived before loading finished.
        createSwapChain()
    }

    private fun createSwapChain() {
        val localEngine = engine ?: return
        val localSurface = surface ?: return
        // Both loadScene and surface arrival call this, and the guard keeps a second call from
        // creating a second swap chain.
        if (swapChain == null) {
            swapChain = localEngine.createSwapChain(localSurface, SwapChain.CONFIG_TRANSPARENT)
        }
        resize()
        scheduleFrame()
    }

    private fun resize() {
        // After a successful load, a non-null engine implies that camera and view are initialized.
        // A zero height also avoids dividing by zero.
        if (engine == null || surfaceHeight == 0) return
        val halfHeight = 1.25
        val aspect = surfaceWidth.toDouble() / surfaceHeight
        // For example, a 1080x1920 surface gives aspect 0.5625 and halfWidth of about 0.70. The
        // view is then about 1.41 by 2.5 world units, so a model scaled to 2 units fits
        // vertically.
        val halfWidth = halfHeight * aspect
        camera.setProjection(
            Camera.Projection.ORTHO,
            -halfWidth,
            halfWidth,
            -halfHeight,
            halfHeight,
            0.05,
            100.0,
        )
        // The camera sits 4.2 units up the z axis, looking at the origin. That lies well inside
        // the 0.05 to 100 clip range.
        camera.lookAt(0.0, 0.0, 4.2, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0)
        view.setViewport(Viewport(0, 0, surfaceWidth, surfaceHeight))
    }

    /**
     * The engine and scene are kept, so a later surface can get a new swap chain through
     * createSwapChain.
     */
    private fun destroySurface() {
        stopFrameLoop()
        engine?.let { localEngine ->
            swapChain?.let(localEngine::destroySwapChain)
            // flushAndWait makes sure the engine is done with the swap chain before the Surface
            // behind it is released.
            localEngine.flushAndWait()
        }
        swapChain = null
        surface?.release()
        surface = null
        surfaceTexture?.release()
        surfaceTexture = null
    }

    private fun initFilament() {
        val localEngine = Engine.create()
        engine = localEngine
        renderer = localEngine.createRenderer()
        renderer.clearOptions = renderer.clearOptions.apply {
            clear = true
            // A fully transparent clear, together with the TRANSLUCENT blend mode and the
            // transparent swap chain config, lets whatever is behind the TextureView show around
            // the model.
            clearColor = doubleArrayOf(0.0, 0.0, 0.0, 0.0)
        }

        scene = localEngine.createScene()
        view = localEngine.createView()
        cameraEntity = EntityManager.get().create()
        camera = localEngine.createCamera(cameraEntity)
        view.scene = scene
        view.camera = camera
        view.blendMode = View.BlendMode.TRANSLUCENT
        view.multiSampleAntiAliasingOptions = View.MultiSampleAntiAliasingOptions().apply {
            enabled = true
            sampleCount = 4
        }
        view.antiAliasing = View.AntiAliasing.FXAA
        // Exposure uses aperture f/16, a 1/125 s shutter and ISO 100. The light intensities below
        // are sized against it.
        camera.setExposure(16.0f, 1f / 125f, 100f)
        setupLighting(localEngine)
        loadModel(localEngine)
    }

    private fun setupLighting(localEngine: Engine) {
        try {
            val ibl = readAsset("ring_env_ibl.ktx")
            val bundle = KTX1Loader.createIndirectLight(localEngine, ibl)
            iblTexture = bundle.cubemap
            indirectLight = bundle.indirectLight!!.apply { intensity = 45_000f }
            scene.indirectLight = indirectLight
        } catch (_: Throwable) {
            indirectLight = IndirectLight.Builder()
                .irradiance(1, floatArrayOf(0.75f, 0.72f, 0.70f))
                .intensity(40_000f)
                .build(localEngine)
            scene.indirectLight = indirectLight
        }
        // Without a skybox, the transparent clear stays visible behind the model.
        scene.skybox = null

        lightEntity = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1.0f, 0.98f, 0.95f)
            .intensity(40_000f)
            .direction(-0.6f, -0.6f, -0.6f)
            .castShadows(false)
            .build(localEngine, lightEntity)
        scene.addEntity(lightEntity)
    }

    private fun loadModel(localEngine: Engine) {
        val provider = UbershaderProvider(localEngine).also { materialProvider = it }
        val loader = AssetLoader(localEngine, provider, EntityManager.get()).also { assetLoader = it }
        resourceLoader = ResourceLoader(localEngine, true)

        val buffer = readAsset(glbAsset)
        // When parsing yields no asset, this returns with asset null. The scene then stays empty,
        // and animate does nothing.
        val filamentAsset = loader.createAsset(buffer) ?: return
        asset = filamentAsset
        resourceLoader?.loadResources(filamentAsset)
        // The source glTF data is released only after loadResources has used it.
        filamentAsset.releaseSourceData()
        scene.addEntities(filamentAsset.entities)

        val boundingBox = filamentAsset.boundingBox
        modelCenter = boundingBox.center.copyOf()
        val halfExtent = boundingBox.halfExtent
        val maxExtent = maxOf(halfExtent[0], halfExtent[1], halfExtent[2]) * 2f
        // Scale the model so its largest dimension spans two world units.
        normalizeScale = if (maxExtent > 0f) 2f / maxExtent else 1f
    }

    private fun animate(localEngine: Engine, frameTimeNanos: Long) {
        val filamentAsset = asset ?: return
        val matrix = motion.transform(frameTimeNanos, modelCenter, normalizeScale)

        val transformManager = localEngine.transformManager
        val instance = transformManager.getInstance(filamentAsset.root)
        // Instance 0 means the root entity has no transform component, so nothing is set.
        if (instance != 0) {
            transformManager.setTransform(instance, matrix)
        }
    }

    private fun readAsset(name: String): ByteBuffer {
        return context.assets.open(name).use { input ->
            val bytes = input.readBytes()
            // The data goes into a direct buffer in native byte order, for Filament's native
            // loaders. The flip resets the position to 0 and the limit to the byte count.
            ByteBuffer.allocateDirect(bytes.size)
                .order(ByteOrder.nativeOrder())
                .put(bytes)
                .apply { flip() }
        }
    }

    private fun destroyFilament() {
        val localEngine = engine ?: return
        // engine is cleared first so that frame callbacks and other guards see the teardown at
        // once.
        engine = null
        swapChain?.let(localEngine::destroySwapChain)
        swapChain = null
        localEngine.flushAndWait()
        surface?.release()
        surface = null

        // The asset's entities leave the scene before the loaders are destroyed, and materials are
        // destroyed before their provider.
        asset?.let {
            scene.removeEntities(it.entities)
            assetLoader?.destroyAsset(it)
        }
        asset = null
        resourceLoader?.destroy()
        assetLoader?.destroy()
        materialProvider?.destroyMaterials()
        materialProvider?.destroy()
        indirectLight?.let(localEngine::destroyIndirectLight)
        iblTexture?.let(localEngine::destroyTexture)
        if (lightEntity != 0) {
            // The isInitialized checks let this also clean up after initFilament failed partway
            // through.
            if (::scene.isInitialized) {
                scene.removeEntity(lightEntity)
            }
            localEngine.destroyEntity(lightEntity)
            EntityManager.get().destroy(lightEntity)
        }
        if (::renderer.isInitialized) localEngine.destroyRenderer(renderer)
        if (::view.isInitialized) localEngine.destroyView(view)
        if (::scene.isInitialized) localEngine.destroyScene(scene)
        if (cameraEntity != 0) {
            localEngine.destroyCameraComponent(cameraEntity)
            EntityManager.get().destroy(cameraEntity)
        }
        localEngine.destroy()
    }

    private companion object {
        const val TAG = "RingSceneView"
    }
}
