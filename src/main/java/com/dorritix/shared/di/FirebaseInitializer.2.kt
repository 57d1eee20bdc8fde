package com.dorritix.shared.di

import dev.gitlive.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Spreads the pairs into the vararg setDefaults so callers can pass one array.
 */
actual suspend fun FirebaseRemoteConfig.setDefaultsSafe(defaults: Array<out Pair<String, Any>>) = setDefaults(*defaults)
