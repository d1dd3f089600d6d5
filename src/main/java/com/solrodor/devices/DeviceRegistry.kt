package com.solrodor.devices

import com.solrodor.walkingchallenge.app.R

/**
 * The kinds of tracker the app knows, recognised by the start of the device name.
 * iconWidth is in pixels.
 */
enum class DeviceRegistry(val deviceName: String, val icon: Int, val iconWidth: Int, val isBuzzable: Boolean) {
    SPARKBAND("SparkBand", SparkBand.ICON, 160, true),
    PHONE("Phone", R.drawable.tracker_phone, 96, false);

    companion object {
        fun findByName(name: String): DeviceRegistry? = values().firstOrNull { name.startsWith(it.deviceName) }
    }
}
