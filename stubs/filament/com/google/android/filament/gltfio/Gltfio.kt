// Stand-in for Filament's gltfio (com.google.android.filament:gltfio-android), which no registry
// serves. It parses no glTF: AssetLoader.createAsset() yields no asset, so the ring scene stays
// empty.
package com.google.android.filament.gltfio

import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import java.nio.ByteBuffer

object Gltfio {
    fun init() = Unit
}

class UbershaderProvider(engine: Engine) {
    fun destroyMaterials() = Unit
    fun destroy() = Unit
}

class FilamentAsset(val root: Int, val entities: IntArray, val boundingBox: Box) {
    fun releaseSourceData() = Unit
}

class AssetLoader(engine: Engine, provider: UbershaderProvider, entities: EntityManager) {
    /** Null: the stand-in cannot read glTF binaries. */
    fun createAsset(buffer: ByteBuffer): FilamentAsset? = null
    fun destroyAsset(asset: FilamentAsset) = Unit
    fun destroy() = Unit
}

class ResourceLoader(engine: Engine, normalizeSkinningWeights: Boolean) {
    fun loadResources(asset: FilamentAsset) = Unit
    fun destroy() = Unit
}
