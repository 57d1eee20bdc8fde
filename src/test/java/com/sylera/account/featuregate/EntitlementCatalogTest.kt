/*
 * Checks how the entitlement catalog served by the fake account servers decides which upgrade a
 * feature needs. Each test adds tiers to the servers' catalog, then fetches the catalog through
 * the Koin-registered repository. Each feature is then mapped to a FeatureAccess for a signed-out
 * state. A test that adds no tiers gets a Fail.
 */
package com.sylera.account.featuregate

import com.dorritix.common.Fail
import com.dorritix.common.Success
import com.sylera.account.featuregate.data.EntitlementCatalogRepository
import com.sylera.account.featuregate.domain.model.EntitlementCatalog
import com.sylera.account.featuregate.domain.model.FeatureAccess
import com.sylera.account.featuregate.domain.model.UpgradePlanRequirement
import com.sylera.account.featuregate.domain.toFeatureAccess
import com.sylera.account.model.AccountState
import com.sylera.account.model.Feature
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import servers.AccountServers
import testing.pumping

/** L2: the app's entitlement catalog, fetched from the server that the environment setting names, decides upgrades. */
@RunWith(RobolectricTestRunner::class)
class EntitlementCatalogTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own servers, and stop
     * closes them afterwards.
     */
    private val servers = AccountServers.start()

    @After fun stop() = servers.close()

    /**
     * first skips any emission that is neither Success nor Fail, such as a loading state, and
     * pumping blocks until the final result arrives.
     */
    private fun catalog(): Any? =
        pumping { GlobalContext.get().get<EntitlementCatalogRepository>().catalog.first { it is Success || it is Fail } }

    @Test fun grantsMapToTheLowestTierThatListsThem() {
        // Voice is listed under both core and pro, so its lowest tier is core, and even the
        // signed-out state is Granted. Advanced appears only under pro, so it needs a Pro upgrade.
        servers.catalogTiers += mapOf("core" to listOf("ari.voice"), "pro" to listOf("ari.advanced", "ari.voice"),
            "ultra" to listOf("collab.remote_assist"), "gold" to listOf("ari.user_only"))
        val catalog = (catalog() as Success<EntitlementCatalog>).value
        val signedOut = AccountState.NoAccount
        assertEquals(FeatureAccess.Granted, Feature.Ari.Voice.toFeatureAccess(signedOut, catalog))
        assertEquals(FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Pro), Feature.Ari.Advanced.toFeatureAccess(signedOut, catalog))
        assertEquals(FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Ultra), Feature.Collaborate.RemoteAssist.toFeatureAccess(signedOut, catalog))
        // a tier this client doesn't know is dropped, so its grant is unknown
        assertEquals(FeatureAccess.RequiresUpgrade(UpgradePlanRequirement.Unknown), Feature.Ari.UserOnly.toFeatureAccess(signedOut, catalog))
    }

    @Test fun aCatalogThatIsNotServedFails() {
        // No tiers were added, so no catalog is served and the repository settles on Fail.
        assertTrue(catalog() is Fail<*>)
    }
}
