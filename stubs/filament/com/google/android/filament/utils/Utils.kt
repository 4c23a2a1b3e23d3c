// Stand-in for Filament's utils (com.google.android.filament:filament-utils-android), which no
// registry serves. It decodes no KTX: the bundle it returns holds no light, so callers use their
// own fallback lighting.
package com.google.android.filament.utils

import com.google.android.filament.Engine
import com.google.android.filament.IndirectLight
import com.google.android.filament.Texture
import java.nio.ByteBuffer

object Utils {
    fun init() = Unit
}

object KTX1Loader {
    class IndirectLightBundle(val indirectLight: IndirectLight?, val cubemap: Texture?)

    fun createIndirectLight(engine: Engine, buffer: ByteBuffer) = IndirectLightBundle(null, null)
}
