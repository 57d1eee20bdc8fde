// Stand-in for the browser that the Auth0 SDK opens for a browser login: it loads the login page
// the SDK asks for from the sign-in stand-in and hands the redirect that page answers with back to
// the app, as the app's redirect activity would; completeCodeFlow does the same for the page that
// the companion's OIDC code flow opens.
package servers

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.auth0.android.provider.AuthenticationActivity
import com.auth0.android.provider.WebAuthProvider
import org.publicvalue.multiplatform.oidc.appsupport.AndroidCodeAuthFlowFactory
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

object Browser {
    /** The login pages that completeCodeFlow loaded, in order. */
    val opened = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** Makes a browser app resolvable for web links, as the glasses have. */
    fun install(app: Application) {
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataScheme("http")
            })
        }
    }

    /** Opens the login page that the app asked for and returns to the app; false when nothing was asked. */
    fun completeLogin(app: Application): Boolean {
        // Reading Robolectric's queue consumes it, so activities started before the login request
        // are lost to later checks.
        val request = generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == AuthenticationActivity::class.java.name } ?: return false
        val page = request.getParcelableExtra("com.auth0.android.EXTRA_AUTHORIZE_URI", Uri::class.java)!!
        val connection = URL(page.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed: the Location, the app's callback, goes straight to
        // WebAuthProvider.resume, where a real browser would open it and the redirect activity
        // would deliver it.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        check(connection.responseCode == 302) { "login page answered ${connection.responseCode}" }
        return WebAuthProvider.resume(Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))))
    }

    /**
     * Answers the login page that the companion's OIDC flow asked the phone to view: loads it and
     * hands where it redirects back to the flow; false when no page was asked for.
     */
    fun completeCodeFlow(app: Application): Boolean {
        val request = generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.action == Intent.ACTION_VIEW && it.data?.path == "/authorize" } ?: return false
        opened += request.dataString
        val page = URL(request.dataString).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        check(page.responseCode == 302) { "login page answered ${page.responseCode}" }
        return AndroidCodeAuthFlowFactory.resume(page.getHeaderField("Location"))
    }
}
