package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.DeviceInfo

// "已绑定硬件"灯：List<DeviceInfo>非空，或预购旗为true且loaded为false，即亮
internal fun hasHardware(devices: List<DeviceInfo>, rp: Boolean, loaded: Boolean): Boolean =
    devices.isNotEmpty() || (rp && !loaded)
