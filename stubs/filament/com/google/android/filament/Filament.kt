// Stand-in for Filament (com.google.android.filament:filament-android), which no registry serves.
// A renderer is not rebuilt here: these classes only hold what ui/components/RingRenderer.kt sets
// and hand out plain objects, and Renderer.beginFrame() skips every frame, so nothing is drawn.
package com.google.android.filament

class Engine private constructor() {
    val transformManager = TransformManager()

    fun createRenderer() = Renderer()
    fun createScene() = Scene()
    fun createView() = View()
    fun createCamera(entity: Int) = Camera()
    fun createSwapChain(surface: Any, flags: Long) = SwapChain()
    /**
     * flushAndWait and the destroy calls below do nothing in this stub, while Filament's wait for
     * queued engine work and free the native objects.
     */
    fun flushAndWait() = Unit
    fun destroySwapChain(swapChain: SwapChain) = Unit
    fun destroyIndirectLight(light: IndirectLight) = Unit
    fun destroyTexture(texture: Texture) = Unit
    fun destroyEntity(entity: Int) = Unit
    fun destroyRenderer(renderer: Renderer) = Unit
    fun destroyView(view: View) = Unit
    fun destroyScene(scene: Scene) = Unit
    fun destroyCameraComponent(entity: Int) = Unit
    fun destroy() = Unit

    companion object {
        fun create() = Engine()
    }
}

class SwapChain {
    companion object {
        const val CONFIG_TRANSPARENT = 1L
    }
}

class Renderer {
    class ClearOptions {
        var clear = false
        var clearColor = DoubleArray(4)
    }

    var clearOptions = ClearOptions()

    /** Always false: the stand-in has no GPU to draw with, so the caller skips the frame. */
    fun beginFrame(swapChain: SwapChain, frameTimeNanos: Long) = false
    fun render(view: View) = Unit
    fun endFrame() = Unit
}

class Scene {
    var indirectLight: IndirectLight? = null
    var skybox: Any? = null
    private val entities = mutableSetOf<Int>()

    fun addEntity(entity: Int) { entities += entity }
    fun addEntities(list: IntArray) { entities += list.toList() }
    fun removeEntity(entity: Int) { entities -= entity }
    fun removeEntities(list: IntArray) { entities -= list.toSet() }
}

class View {
    enum class BlendMode { OPAQUE, TRANSLUCENT }
    enum class AntiAliasing { NONE, FXAA }

    class MultiSampleAntiAliasingOptions {
        var enabled = false
        var sampleCount = 1
    }

    var scene: Scene? = null
    var camera: Camera? = null
    var blendMode = BlendMode.OPAQUE
    var antiAliasing = AntiAliasing.NONE
    var multiSampleAntiAliasingOptions = MultiSampleAntiAliasingOptions()
    var viewport = Viewport(0, 0, 0, 0)
        private set

    fun setViewport(value: Viewport) { viewport = value }
}

class Viewport(val left: Int, val bottom: Int, val width: Int, val height: Int)

class Camera {
    enum class Projection { PERSPECTIVE, ORTHO }

    /**
     * These three ignore their arguments in this stub, while Filament's set the camera's
     * projection, placement and exposure.
     */
    fun setProjection(projection: Projection, left: Double, right: Double, bottom: Double, top: Double, near: Double, far: Double) = Unit
    fun lookAt(eyeX: Double, eyeY: Double, eyeZ: Double, centerX: Double, centerY: Double, centerZ: Double, upX: Double, upY: Double, upZ: Double) = Unit
    fun setExposure(aperture: Float, shutterSpeed: Float, sensitivity: Float) = Unit
}

/** Entities are plain increasing ids. */
class EntityManager private constructor() {
    private var next = 0

    @Synchronized
    fun create() = ++next
    fun destroy(entity: Int) = Unit

    companion object {
        private val instance = EntityManager()
        fun get() = instance
    }
}

class TransformManager {
    /** 0: no entity has a transform component here. */
    fun getInstance(entity: Int) = 0
    fun setTransform(instance: Int, localTransform: FloatArray) = Unit
}

class Texture

class IndirectLight {
    var intensity = 0f

    class Builder {
        private var intensity = 0f

        /**
         * irradiance keeps nothing here, unlike Filament, which sets the light's
         * spherical-harmonics irradiance.
         */
        fun irradiance(bands: Int, sh: FloatArray) = this
        fun intensity(value: Float) = apply { intensity = value }
        fun build(engine: Engine) = IndirectLight().also { it.intensity = intensity }
    }
}

class LightManager {
    enum class Type { DIRECTIONAL, POINT, SPOT }

    class Builder(val type: Type) {
        fun color(r: Float, g: Float, b: Float) = this
        fun intensity(value: Float) = this
        fun direction(x: Float, y: Float, z: Float) = this
        fun castShadows(enabled: Boolean) = this
        /**
         * build attaches nothing to the entity here, while Filament's gives it a light component.
         */
        fun build(engine: Engine, entity: Int) = Unit
    }
}

/** Axis-aligned box: centre and half extent per axis. */
class Box(val center: FloatArray, val halfExtent: FloatArray)
