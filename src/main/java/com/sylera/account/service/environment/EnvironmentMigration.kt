/*
 * Tags stored accounts that lack an environment with the active environment, and persists that
 * environment if none was stored yet. The active value is read once first, so the persisted value
 * and every tag agree. Accounts that already carry an environment are skipped, so running it again
 * changes nothing.
 */
package com.sylera.account.service.environment

import android.accounts.AccountManager
import com.diamondedge.logging.logging
import com.sylera.account.AriOSAccount

/**
 * Brings accounts from before environments existed into the environment model: an account
 * without an environment is tagged with the active one, and the active environment is persisted,
 * so a later change of the default does not leave those accounts behind.
 */
class EnvironmentMigration(
    private val registry: EnvironmentRegistry,
    private val accountManager: AccountManager,
) {
    fun run() {
        val active = registry.active.value
        // An environment that was chosen and persisted earlier is kept; one is written only when
        // nothing was persisted.
        if (!registry.hasPersistedActiveEnvironment()) registry.setActive(active)
        for (type in listOf(AriOSAccount.DEVICE, AriOSAccount.USER)) {
            accountManager.getAccountsByType(type)
                .filter { accountManager.getUserData(it, AriOSAccount.KEY_ENVIRONMENT) == null }
                .forEach {
                    log.info { "Tagging ${it.type} account with environment ${active.id}" }
                    accountManager.setUserData(it, AriOSAccount.KEY_ENVIRONMENT, active.id)
                }
        }
    }

    companion object {
        private val log = logging()
    }
}
