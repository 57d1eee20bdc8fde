package com.sylera.account.service

import android.content.Context
import com.lokalise.sdk.Lokalise
import com.lokalise.sdk.LokaliseContextWrapper

/**
 * Sets the Lokalise locale from the context's primary system locale and
 * wraps the context so that Lokalise serves its translations.
 */
fun Context.wrapWithLokalise(): Context {
    // Index 0 is the user's top-preference locale; the rest of the list is ignored.
    val locale = this.resources.configuration.locales[0]
    Lokalise.setLocale(
        locale.language,
        locale.country,
        locale.variant
    )
    // Wrap after setting the locale so the wrapper serves strings for it.
    return LokaliseContextWrapper.wrap(this)
}
