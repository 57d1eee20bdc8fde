/*
 * Loads feature flags from Firebase Remote Config and publishes them, merged with local toggles,
 * as one FeatureConfigurationState flow. One IO coroutine starts at construction and first sets
 * the enum defaults, then fetches and activates remote values and copies them into the state. Only
 * after that does it follow the link repository, whose device config drives the AR-device
 * app-switching flag. enableDevMode and setIsSideMenuLocallyEnabled write to the same flow, and
 * devModeTriggered decides whether the remote step may overwrite the dev-mode flags. The last
 * synced app version is kept in Settings so that a new app version forces an immediate fetch.
 */
package com.dorritix.shared.di

import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.shared.data.encryption.CompanionEncryption
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.getPlatform
import com.dorritix.shared.utils.CStateFlow
import com.russhwolf.settings.Settings
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.remoteconfig.FirebaseRemoteConfig
import dev.gitlive.firebase.remoteconfig.remoteConfig
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Fallback for RemoteFeature.PUBLIC_RSA_KEY, used until remote config supplies a value.
 */
private const val DEFAULT_PUBLIC_RSA_KEY =
    "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFnQk1TVEhXTWE4REJFcEF6NlY4SApEekFRN3o4cTl0VW9abEpUa0ExbEhxV2MvVlc0cHZWY1RGT28xMCtUMWQyRnFxSEpNU3ZoT2xLRkhtVGlCSlZTCmlSL01CdkZpb2FPckpZdFVmYVY4cDdWUlRqYXJoMDY5dzVMZHFXMVR4Z3RqeTJQRURpRG16QXNseGdIRG5KMDEKc29vZm14SitQendXU0lQQm9PRHpRMGM0VWd5WEwrU09aRUtIRHROZTVWL2tiektLdU1hZStwZmJJMnlRdmlNUgpEY05CeEZpS0ZWMW1BSWYraDdQVmR1UVlxU001SVYvaU85ZzQ3SFh3c2Vrb0NQa3ZWNFk0bWg5Yk9tbUM3b0x3Ck8yZThQYy85UVhDVk1oNmR3UTJ4aUJ0Tnh2MlNxbUVPVEE2QThKdHNMWjVKelRYdGdBNXloS3JncWsyWll1RnQKR1FJREFRQUIKLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0tCg=="

/**
 * The features that remote config switches, each with its key and the value used until a fetch
 * succeeds.
 */
enum class RemoteFeature(val key: String, val default: Any) {
    IS_APP_SWITCHING_ENABLED("is_app_switching_enabled", false),
    IS_SCREEN_SHARING_ENABLED("is_screen_sharing_enabled", false),
    IS_TAB_BAR_ENABLED("is_tab_bar_enabled", false),
    IS_AR_DEVICE_CONTROL_ENABLED("is_ar_device_control_enabled", false),
    IS_NO_ENCRYPTION_WARNING_ENABLED("is_no_encryption_warning_enabled", true),
    MIN_APP_VERSION_CODE("min_app_version_code", 0L),
    PUBLIC_RSA_KEY("public_rsa_key", DEFAULT_PUBLIC_RSA_KEY),
}

/**
 * Work starts in the constructor, so state is readable at once and starts from
 * FeatureConfigurationState defaults.
 */
class FeatureConfiguration(
    dispatchers: AppDispatchers,
    linkRepository: LinkRepository,
    private val settings: Settings,
) {
    /**
     * Set only by enableDevMode and never cleared here; getIfNotDevMode reads it so that a later
     * remote apply keeps the dev-mode screen-sharing and AR-control values.
     */
    private var devModeTriggered = false

    private val _state = MutableStateFlow(FeatureConfigurationState())
    val state = CStateFlow(_state)

    /**
     * Created per instance and not cancelled in this class, so the init coroutine and its link
     * collection keep running with it.
     */
    private val scope = CoroutineScope(dispatchers.IO)

    private val remoteConfig = Firebase.remoteConfig

    /**
     * Pairs of remote key and enum default, for example "min_app_version_code" to 0L, spread into
     * setDefaults by setDefaultsSafe.
     */
    private val defaults by lazy {
        RemoteFeature.entries
            .map { it.key to it.default }
            .toTypedArray()
    }

    init {
        scope.launch {
            remoteConfig.apply {
                setDefaultsSafe(defaults)
                settings {
                    // A new app version (see shouldForceSync) sets the interval to 0 so this fetch
                    // is not throttled; otherwise a fetch within 720 seconds of the last one may
                    // reuse cached values.
                    minimumFetchIntervalInSeconds =
                        if (shouldForceSync()) {
                            0
                        } else {
                            12.minutes.inWholeSeconds
                        }
                }

                try {
                    // The version is stored only after fetchAndActivate returns, so a failed fetch
                    // makes the next launch force a sync again.
                    fetchAndActivate()
                    settings.putString(
                        LAST_SYNCED_VERSION,
                        getPlatform().appVersion,
                    )
                } catch (e: Exception) {
                    // Throws if the coroutine was cancelled, so cancellation ends the work instead
                    // of being logged as a fetch failure and continuing to the state update.
                    ensureActive()
                    log.e(e) { "Failed to fetch remote config" }
                }

                // Runs even after a failed fetch, filling the state from the values that remote
                // config already has active or from the defaults.
                _state.update {
                    it.copy(
                        isPhoneAppSwitchingEnabled = getOrDefaultBoolean(RemoteFeature.IS_APP_SWITCHING_ENABLED),
                        isScreenSharingEnabled =
                            it.getIfNotDevMode(RemoteFeature.IS_SCREEN_SHARING_ENABLED) { state ->
                                state.isScreenSharingEnabled
                            },
                        isTabBarEnabled = getOrDefaultBoolean(RemoteFeature.IS_TAB_BAR_ENABLED),
                        isArDeviceControlEnabled =
                            it.getIfNotDevMode(
                                RemoteFeature.IS_AR_DEVICE_CONTROL_ENABLED,
                            ) { state -> state.isArDeviceControlEnabled },
                        isNoEncryptionWarningEnabled = getOrDefaultBoolean(RemoteFeature.IS_NO_ENCRYPTION_WARNING_ENABLED),
                        minAppVersionCode = getOrDefaultLong(RemoteFeature.MIN_APP_VERSION_CODE),
                        publicRSAKey = getOrDefaultString(RemoteFeature.PUBLIC_RSA_KEY),
                    )
                }
                // Receives the key now in the state, whether it came from remote config or from
                // DEFAULT_PUBLIC_RSA_KEY.
                CompanionEncryption.decodePublicRSAKey(_state.value.publicRSAKey)

                log.d { "Features configuration: ${_state.value}" }
            }

            // collectLatest cancels the previous link's flow when a new link arrives; a null link
            // sets isArDeviceAppSwitchingEnabled back to true.
            linkRepository.link.collectLatest { latestLink ->
                if (latestLink == null) {
                    _state.update {
                        it.copy(isArDeviceAppSwitchingEnabled = true)
                    }
                } else {
                    // Only changes of appSwitch reach the state: repeated configs with the same
                    // value are still logged but are dropped by distinctUntilChanged.
                    latestLink.arDeviceFeatureConfig
                        .onEach { config ->
                            log.d { "ARDeviceFeatureConfig received: appSwitch=${config.appSwitch}, scrcpy=${config.scrcpy}" }
                        }.map { it.appSwitch }
                        .distinctUntilChanged()
                        .onEach { isArcAppSwitchingEnabled ->
                            log.d { "App switching from device: $isArcAppSwitchingEnabled" }

                            _state.update {
                                it.copy(isArDeviceAppSwitchingEnabled = isArcAppSwitchingEnabled)
                            }
                        }.collect()
                }
            }
        }
    }

    /**
     * True when no version was stored yet (null) or when the stored one differs, for example
     * stored "1.2" against current "1.3".
     */
    private fun shouldForceSync(): Boolean {
        val lastSyncedVersion = settings.getStringOrNull(LAST_SYNCED_VERSION)
        return (lastSyncedVersion != getPlatform().appVersion).also {
            log.d { "Last synced version for $lastSyncedVersion, current version is ${getPlatform().appVersion} should force remote sync: $it" }
        }
    }

    /**
     * Reads the active value for the key; when the key is missing, it uses the enum default, and
     * the cast assumes that default is a Boolean.
     */
    private fun FirebaseRemoteConfig.getOrDefaultBoolean(feature: RemoteFeature) =
        this
            .all[feature.key]
            ?.asBoolean() ?: (feature.default as Boolean)

    /**
     * Casting to Number lets an Int or a Long default both become a Long.
     */
    private fun FirebaseRemoteConfig.getOrDefaultLong(feature: RemoteFeature) =
        this
            .all[feature.key]
            ?.asLong() ?: (feature.default as Number).toLong()

    /**
     * Same lookup as the Boolean version, falling back to the enum's String default.
     */
    private fun FirebaseRemoteConfig.getOrDefaultString(feature: RemoteFeature) =
        this
            .all[feature.key]
            ?.asString() ?: feature.default as String

    /**
     * Forces three flags on; isArDeviceAppSwitchingEnabled still gates isAppSwitchingEnabled, so
     * app switching stays off while the linked device reports false.
     */
    fun enableDevMode() {
        devModeTriggered = true

        _state.update {
            it.copy(
                isPhoneAppSwitchingEnabled = true,
                isScreenSharingEnabled = true,
                isArDeviceControlEnabled = true,
            )
        }
    }

    /**
     * Takes effect only through isSideMenuEnabled, which also requires app switching to be
     * enabled.
     */
    fun setIsSideMenuLocallyEnabled(enabled: Boolean) {
        _state.update {
            it.copy(isSideMenuLocallyEnabled = enabled)
        }
    }

    /**
     * Outside dev mode it returns the remote value; in dev mode it returns the receiver state's
     * value, so the true set by enableDevMode survives the remote apply.
     */
    private fun FeatureConfigurationState.getIfNotDevMode(
        feature: RemoteFeature,
        valueIfDevMode: (FeatureConfigurationState) -> Boolean,
    ) = if (!devModeTriggered) remoteConfig.getOrDefaultBoolean(feature) else valueIfDevMode(this)

    companion object {
        private val log = logging()
        private const val LAST_SYNCED_VERSION = "lastSyncedRemoteConfigVersion"

        const val DEV_MODE_COUNTER_THRESHOLD = 7
    }
}
