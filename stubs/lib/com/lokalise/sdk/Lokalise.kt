// Stand-in for the Lokalise SDK (over-the-air translations), which no registry serves. It
// downloads nothing: the app's own string resources stay in use, in the locale that is set.
package com.lokalise.sdk

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object Lokalise {
    private var context: Context? = null
    private var locale: Locale? = null

    /** Whether pre-release translations were asked for. */
    var preRelease = false
        private set

    /**
     * sdkToken and projectId are ignored here, while the Lokalise SDK uses them to reach the
     * project's translations.
     */
    fun init(context: Context, sdkToken: String, projectId: String) {
        this.context = context.applicationContext
    }

    fun setPreRelease(preRelease: Boolean) {
        this.preRelease = preRelease
    }

    /** There is no translation server to ask: the bundled strings are the newest. */
    fun updateTranslations() = Unit

    /** The locales the app's own resources are in. */
    fun getAvailableLocales(): List<Locale> =
        context?.assets?.locales.orEmpty().filter { it.isNotEmpty() }.map(Locale::forLanguageTag).ifEmpty { listOf(Locale.getDefault()) }

    fun setLocale(language: String, country: String = "", variant: String = "") {
        locale = Locale(language, country, variant)
    }

    internal fun localized(base: Context): Context = locale?.let { wanted ->
        base.createConfigurationContext(Configuration(base.resources.configuration).apply { setLocale(wanted) })
    } ?: base
}

object LokaliseContextWrapper {
    /** [base], with the locale that [Lokalise.setLocale] set. */
    fun wrap(base: Context): Context = Lokalise.localized(base)
}
