/*
 * Shows the reading side of the account library. A device account holding an unsigned JWT is added
 * straight to AccountManager under the staging environment. AriOSAccountManagerImpl then reads
 * that account through EnvironmentAccounts fixed to the same environment and prints the account
 * state and two feature checks. Nothing is asserted; the output is meant to be read.
 */
package examples

import android.accounts.AccountManager
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.environmentbridge.Environment
import com.sylera.account.AriOSAccount
import com.sylera.account.AriOSAccountManagerImpl
import com.sylera.account.EnvironmentAccounts
import com.sylera.account.FixedEnvironmentSource
import com.sylera.account.has
import com.sylera.account.model.Feature
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.addAriAccount
import testing.epoch
import testing.jwt

/**
 * The account library in short, as an app on the glasses uses it: the account service has stored a
 * device account; the app reads the account state and asks for a feature.
 * Run: mvn -B test -Dtest=AccountLibraryExample
 */
@RunWith(RobolectricTestRunner::class)
class AccountLibraryExample {
    @Test fun run() {
        val context = RuntimeEnvironment.getApplication()
        val accountManager = AccountManager.get(context)
        // The token's features claim names only ari.voice, its tier is pro, and exp is one hour
        // from now.
        accountManager.addAriAccount(AriOSAccount.DEVICE, Environment.STAGING,
            jwt("sub" to "device-42", "name" to "Glasses 42", "features" to "ari.voice", "tier" to "pro", "exp" to epoch(3600)))

        // The environment source is fixed to STAGING, the same environment that the account above
        // was stored under.
        val accounts = AriOSAccountManagerImpl(context, AppDispatchers(), EnvironmentAccounts(accountManager, FixedEnvironmentSource(Environment.STAGING)))
        println("account state: ${accounts.state.value}")
        println("voice commands available: ${accounts.has(Feature.Ari.Voice)}")
        println("advanced assistant available: ${accounts.has(Feature.Ari.Advanced)}")
    }
}
