package com.sylera.account.service

import android.app.Application
import com.sylera.account.service.di.serviceModule
import com.sylera.account.service.token.TokenRefreshScheduler
import com.diamondedge.logging.logging
import com.lokalise.sdk.Lokalise
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.ksp.generated.defaultModule

/**
 * Application subclass responsible for bootstrapping the account-service:
 *   - Starts Koin with [serviceModule]
 *   - Triggers Lokalise OTA translation refresh
 *   - Enqueues token-refresh work via [TokenRefreshScheduler]
 */
open class AccountServiceApp : Application() {

    /**
     * Resolved lazily on first access, so it is only looked up after startKoin has run in
     * onCreate.
     */
    private val tokenRefreshScheduler: TokenRefreshScheduler by inject()

    override fun onCreate() {
        super.onCreate()

        // Koin must be started before any injected property is read; the scheduler below depends
        // on it.
        startKoin {
            if (BuildConfig.DEBUG) androidLogger()
            androidContext(this@AccountServiceApp)
            modules(serviceModule, defaultModule)
        }

        updateLocalizationBundles()

        // Kick off token refresh work.
        if (isMainProcess()) {
            log.debug { "Enqueueing token refresh work (main process)" }
            // Only the main process enqueues, so several processes of the app do not each schedule
            // the same work.
            tokenRefreshScheduler.enqueueAll()
        } else {
            log.debug { "Skipping token refresh work (running in ${Application.getProcessName()})" }
        }
    }

    /**
     * Updates Lokalise localization bundles if the current process is the main app process.
     *
     * This function initializes Lokalise with the SDK token and project ID, then triggers
     * an OTA (Over-The-Air) translation update to download the latest translations.
     */
    private fun updateLocalizationBundles() {
        // Secondary processes skip Lokalise setup, matching the main-process guard on token
        // refresh.
        if (!isMainProcess()) return
        Lokalise.init(
            this@AccountServiceApp,
            "YOUR_LOKALISE_SDK_TOKEN",
            "YOUR_LOKALISE_PROJECT_ID"
        )

        // Must follow init, since it configures the already initialised Lokalise instance.
        Lokalise.setPreRelease(BuildConfig.USE_PRERELEASE_LOKALISE)

        // Check if new content is published upstream
        Lokalise.updateTranslations()

        log.debug {
            "Lokalise OTA update requested; locales: ${
                Lokalise.getAvailableLocales().joinToString()
            }"
        }
    }

    /**
     * A process whose name differs from the package name (for example one declared with
     * android:process) is treated as secondary.
     */
    private fun isMainProcess() =
        Application.getProcessName() == packageName

    companion object {
        private val log = logging()
    }
}
