// Stand-in for the browser that the Auth0 SDK opens for a browser login: it loads the login page
// the SDK asks for from the sign-in stand-in and hands the redirect that page answers with back to
// the app, as the app's redirect activity would; codeFlow does the same for the companion's OIDC
// code flow.
package servers

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.auth0.android.provider.AuthenticationActivity
import com.auth0.android.provider.WebAuthProvider
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

object Browser {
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
        val request = generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == AuthenticationActivity::class.java.name } ?: return false
        val page = request.getParcelableExtra("com.auth0.android.EXTRA_AUTHORIZE_URI", Uri::class.java)!!
        val connection = URL(page.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        check(connection.responseCode == 302) { "login page answered ${connection.responseCode}" }
        return WebAuthProvider.resume(Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))))
    }

    /** The browser of the companion's OIDC code flow: loads the login page and returns where it redirects. */
    val codeFlow = org.dortario.multiplatform.oidc.appsupport.Browser { url, _ ->
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val page = URL(url.toString()).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            check(page.responseCode == 302) { "login page answered ${page.responseCode}" }
            io.ktor.http.Url(page.getHeaderField("Location"))
        }
    }
}
