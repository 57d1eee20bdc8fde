/*
 * Fetches the entitlement catalog once over HTTP and shares it as a state flow. The first
 * collector of catalog starts the fetch in a private IO scope. fetchCatalog decodes tiers keyed by
 * plan name, drops unknown names and maps each grant to a plan. close cancels that scope, which
 * stops the sharing.
 */
package com.sylera.account.featuregate.data

import com.sylera.account.featuregate.data.model.CatalogTier
import com.sylera.account.featuregate.domain.model.EntitlementCatalog
import com.sylera.account.featuregate.domain.model.Grant
import com.sylera.account.model.SubscriptionPlan
import com.diamondedge.logging.logging
import com.dorritix.common.Async
import com.dorritix.common.CloseableResource
import com.dorritix.common.Fail
import com.dorritix.common.Loading
import com.dorritix.common.Success
import com.dorritix.common.Uninitialized
import com.dorritix.coroutines.AppDispatchers
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import org.koin.core.annotation.Provided
import org.koin.core.annotation.Single

@Single
public class EntitlementCatalogRepository(
    @Provided private val httpClient: HttpClient,
    @Provided dispatchers: AppDispatchers,
) : CloseableResource {

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, and close cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.IO)

    /**
     * Holds Uninitialized until the first collector, then Loading, then Success or Fail with the
     * thrown error. The flow ends after one fetch and nothing here fetches again, so that last
     * value stays.
     */
    public val catalog: StateFlow<Async<EntitlementCatalog, Throwable>> =
        flow<Async<EntitlementCatalog, Throwable>> { emit(Success(fetchCatalog())) }
            .onStart { emit(Loading) }
            .catch { emit(Fail(it)) }
            .stateIn(scope, SharingStarted.Lazily, Uninitialized)

    override fun close() {
        log.d { "Closing entitlements catalog repository" }
        scope.cancel()
    }

    private suspend fun fetchCatalog(): EntitlementCatalog {
        val response = httpClient.get("$BASE_URL/$CATALOG_PATH")
        val tiers = response.body<Map<String, CatalogTier>>()
        // A tier key that fromString can't parse yields null and is dropped, along with all of its
        // grants.
        val grantsByTier = tiers.mapNotNull { (tierKey, tier) ->
            val plan = SubscriptionPlan.fromString(tierKey) ?: run {
                log.w { "Ignoring unrecognized subscription plan: $tierKey" }
                return@mapNotNull null
            }
            plan to tier
        }
            // Higher plans first, so a grant listed in several tiers ends up mapped to the lowest one.
            .sortedByDescending { it.first }
            .flatMap { (plan, tier) -> tier.grants.map { Grant(it) to plan } }
            .toMap()
        // toMap keeps the last pair for each grant. A grant under plan B and lower-ranked plan A
        // comes out as (g,B) then (g,A), so it maps to A.
        val entitlements = EntitlementCatalog(grantsByTier)
        // Counts distinct grants after duplicates merge, not entries per tier.
        log.d { "Loaded entitlements catalog: ${grantsByTier.size} grants" }
        return entitlements
    }

    companion object {
        /**
         * The setting `ari.environment.host` (EnvironmentDefinition.HOST_PROPERTY in the account
         * service), when set, points this server at that host, as it does the app's other servers.
         */
        private val BASE_URL get() = "https://${System.getProperty("ari.environment.host") ?: "api.staging-account.example"}/v1"
        /**
         * Joined to BASE_URL, whose getter rereads the host property on each fetch.
         */
        private const val CATALOG_PATH = "entitlements/catalog"
        private val log = logging()
    }
}
