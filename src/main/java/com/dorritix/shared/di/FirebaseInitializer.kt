package com.dorritix.shared.di

import android.content.Context
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.initialize

class FirebaseInitializer(private val context: Context) {

    /**
     * Run this before any other Firebase call.
     */
    fun initialize() {
        Firebase.initialize(context)
    }

}
