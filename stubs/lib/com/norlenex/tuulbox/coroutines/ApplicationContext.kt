// Stand-in for tuulbox's applicationContext, which no registry serves: the context of the
// application that this process runs, as Android's ActivityThread knows it.
package com.norlenex.tuulbox.coroutines

import android.content.Context

val applicationContext: Context
    get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
