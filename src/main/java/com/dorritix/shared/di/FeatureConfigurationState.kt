/*
 * Holds the combined feature flags, with defaults taken from RemoteFeature, and derives app
 * switching and side-menu availability from private inputs.
 */
package com.dorritix.shared.di

data class FeatureConfigurationState(
    private val isPhoneAppSwitchingEnabled: Boolean = RemoteFeature.IS_APP_SWITCHING_ENABLED.default as Boolean,
    private val isArDeviceAppSwitchingEnabled: Boolean = true,
    private val isSideMenuLocallyEnabled: Boolean = false,
    val isScreenSharingEnabled: Boolean = RemoteFeature.IS_SCREEN_SHARING_ENABLED.default as Boolean,
    val areSideMenuGesturesEnabled: Boolean = false,
    val isTabBarEnabled: Boolean = RemoteFeature.IS_TAB_BAR_ENABLED.default as Boolean,
    val isArDeviceControlEnabled: Boolean = RemoteFeature.IS_AR_DEVICE_CONTROL_ENABLED.default as Boolean,
    val isNoEncryptionWarningEnabled: Boolean = RemoteFeature.IS_NO_ENCRYPTION_WARNING_ENABLED.default as Boolean,
    val minAppVersionCode: Long = (RemoteFeature.MIN_APP_VERSION_CODE.default as Number).toLong(),
    val publicRSAKey: String = RemoteFeature.PUBLIC_RSA_KEY.default as String,
) {

    /**
     * Computed once per instance because these are initialized properties, not getters; for
     * example, phone true and device false gives false until a copy changes an input.
     */
    val isAppSwitchingEnabled: Boolean = isPhoneAppSwitchingEnabled && isArDeviceAppSwitchingEnabled
    /**
     * The side menu needs both app switching and the local toggle; either one false turns it off.
     */
    val isSideMenuEnabled: Boolean = isAppSwitchingEnabled && isSideMenuLocallyEnabled

}
