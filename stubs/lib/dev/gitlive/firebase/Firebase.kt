// Stand-in for Firebase for Kotlin (dev.gitlive.firebase): its JVM build runs on a desktop port of
// the Firebase SDK that brings its own Android classes, which cannot share the Android runtime here.
// Only what the companion module calls; remote config is in remoteconfig/.
package dev.gitlive.firebase

import android.content.Context

object Firebase

class FirebaseApp internal constructor(val context: Context)

@Volatile internal var defaultApp: FirebaseApp? = null

/** Initializes the default app, once. */
fun Firebase.initialize(context: Context): FirebaseApp =
    defaultApp ?: FirebaseApp(context.applicationContext ?: context).also { defaultApp = it }
