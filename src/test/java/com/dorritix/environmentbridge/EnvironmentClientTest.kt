package com.dorritix.environmentbridge

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.dorritix.coroutines.AppDispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** E1: the environment client reads a provider that answers its contract. */
@RunWith(RobolectricTestRunner::class)
class EnvironmentClientTest {
    class ContractProvider : ContentProvider() {
        companion object { var envId: String? = "staging" }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? {
            if (uri != EnvironmentContract.CONFIG_URI) return null
            return MatrixCursor(arrayOf(EnvironmentContract.ConfigColumns.KEY, EnvironmentContract.ConfigColumns.VALUE)).apply {
                addRow(arrayOf(EnvironmentContract.ConfigKeys.AUTH0_DOMAIN, "auth.local"))
                addRow(arrayOf<Any?>(EnvironmentContract.ConfigKeys.SUPABASE_URL, null))
                extras = Bundle().apply { putString(EnvironmentContract.EXTRA_ENV_ID, envId) }
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test fun readsTheActiveEnvironmentAndItsConfig() = runBlocking {
        Robolectric.setupContentProvider(ContractProvider::class.java, EnvironmentContract.AUTHORITY)
        val snapshot = EnvironmentRepository(context, AppDispatchers()).fetchAwaiting()
        assertEquals(Environment.STAGING, snapshot.environment)
        assertEquals(mapOf(EnvironmentContract.ConfigKeys.AUTH0_DOMAIN to "auth.local", EnvironmentContract.ConfigKeys.SUPABASE_URL to ""), snapshot.config)
    }

    @Test fun anUnknownEnvironmentGivesNoSnapshot() {
        ContractProvider.envId = "moon"
        Robolectric.setupContentProvider(ContractProvider::class.java, EnvironmentContract.AUTHORITY)
        assertNull(EnvironmentClient(context).loadBlocking())
        ContractProvider.envId = "staging"
    }
}
