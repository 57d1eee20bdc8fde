package com.sylera.account.featuregate

import com.dorritix.common.Fail
import com.dorritix.common.Success
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.networking.jsonClient
import com.sylera.account.featuregate.data.EntitlementCatalogRepository
import com.sylera.account.featuregate.domain.model.EntitlementCatalog
import com.sylera.account.featuregate.domain.model.FeatureAccess
import com.sylera.account.featuregate.domain.model.UpgradePlanRequirement
import com.sylera.account.featuregate.domain.toFeatureAccess
import com.sylera.account.model.AccountState
import com.sylera.account.model.Feature
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LocalHttp
import testing.reply
import testing.toLocal

/** L2: the entitlement catalog, fetched from a stand-in of its endpoint, decides upgrades. */
@RunWith(RobolectricTestRunner::class)
class EntitlementCatalogTest {
    private fun catalog(status: Int, body: String): Any? = LocalHttp { ex ->
        check(ex.requestURI.path == "/v1/entitlements/catalog")
        ex.reply(status, body)
    }.use { server ->
        val repository = EntitlementCatalogRepository(jsonClient(debug = false).toLocal(server), AppDispatchers())
        runBlocking { repository.catalog.first { it is Success || it is Fail } }.also { repository.close() }
    }

    @Test fun grantsMapToTheLowestTierThatListsThem() {
        val catalog = (catalog(200, """{"core":{"grants":["ari.voice"]},"pro":{"grants":["ari.advanced","ari.voice"]},
            "ultra":{"grants":["collab.remote_assist"]},"gold":{"grants":["ari.user_only"]}}""") as Success<EntitlementCatalog>).value
        val signedOut = AccountState.NoAccount
        assertEquals(FeatureAccess.Granted, Feature.Ari.Voice.toFeatureAccess(signedOut, catalog))
        assertEquals(FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Pro), Feature.Ari.Advanced.toFeatureAccess(signedOut, catalog))
        assertEquals(FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Ultra), Feature.Collaborate.RemoteAssist.toFeatureAccess(signedOut, catalog))
        // a tier this client doesn't know is dropped, so its grant is unknown
        assertEquals(FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Unknown), Feature.Ari.UserOnly.toFeatureAccess(signedOut, catalog))
    }

    @Test fun aServerErrorFailsTheCatalog() {
        assertTrue(catalog(503, "{}") is Fail<*>)
    }
}
