/*
 * Declares a fixed vocabulary of feature keys, each with a grace period, pre-auth default and
 * login requirement, grouped by product in sealed subclasses; the companion collects them for
 * lookup by type.
 */
package com.sylera.account.model

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

/**
 * Feature-key vocabulary used by account snapshots.
 */
sealed class Feature(
    val key: String,
    val gracePeriod: Duration,
    val preAuthDefault: Boolean,
    val loginRequirement: LoginRequirement = LoginRequirement.None,
) {
    sealed class Ari(
        key: String,
        gracePeriod: Duration,
        preAuthDefault: Boolean,
        loginRequirement: LoginRequirement = LoginRequirement.None,
    ) : Feature(key, gracePeriod, preAuthDefault, loginRequirement) {
        /**
         * Infinite grace period, unlike the 24 hours of Advanced.
         */
        data object Voice : Ari("ari.voice", Duration.INFINITE, false)
        data object Advanced : Ari("ari.advanced", 24.hours, false)
        /**
         * The only entry here that requires LoginRequirement.User.
         */
        data object UserOnly : Ari("ari.user_only", Duration.ZERO, false, loginRequirement = LoginRequirement.User)
    }

    sealed class Collaborate(
        key: String,
        gracePeriod: Duration,
        preAuthDefault: Boolean,
        loginRequirement: LoginRequirement = LoginRequirement.None,
    ) : Feature(key, gracePeriod, preAuthDefault, loginRequirement) {
        data object RemoteAssist : Collaborate("collab.remote_assist", Duration.ZERO, false)
    }

    companion object {
        /**
         * Objects are listed by hand, so a new feature object left out here is also missed by
         * allOf.
         */
        val all: Set<Feature> by lazy {
            setOf(
                Ari.Voice,
                Ari.Advanced,
                Ari.UserOnly,
                Collaborate.RemoteAssist,
            )
        }

        /**
         * Filters all by runtime type, so allOf<Feature.Ari>() returns the three Ari objects.
         */
        inline fun <reified T : Feature> allOf(): Set<T> = all.filterIsInstance<T>().toSet()
    }
}
