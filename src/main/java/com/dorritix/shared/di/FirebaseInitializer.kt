/*
 * Initializes Firebase with an Android context and adds a wrapper that spreads an array of key
 * pairs into remote config's setDefaults.
 */
package com.dorritix.shared.di

import android.content.Context
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.initialize
import dev.gitlive.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseInitializer(private val context: Context) {

    /**
     * Firebase needs initializing before its services, such as remote config, are used.
     */
    fun initialize() {
        Firebase.initialize(context)
    }

}

/**
 * Takes an array so callers can pass prebuilt defaults; the spread turns it into setDefaults'
 * vararg pairs.
 */
suspend fun FirebaseRemoteConfig.setDefaultsSafe(defaults: Array<out Pair<String, Any>>) = setDefaults(*defaults)
