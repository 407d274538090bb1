package com.fyber.fairbid.internal

class DeviceInfoManager(private val deviceInfo: DeviceInfo) {
    fun getDeviceInfo(): DeviceInfo = deviceInfo

    class DeviceInfo(val isAdvertisingIdDisabled: Boolean)

    companion object {
        // This device: its advertising id is in use
        @JvmStatic
        val instance = DeviceInfoManager(DeviceInfo(isAdvertisingIdDisabled = false))
    }
}
