/*
 * Makes the shadow ConnectivityManager report its active network as having validated internet
 * access, and replays that to every network callback registered so far.
 */
package testing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Tells the app's network callbacks that the default network is up and reaches the internet. */
fun networkValidated() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Throws NullPointerException when the shadow has no active network.
    val network = cm.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(network, capabilities)
    // A callback registered after this call hears nothing until it runs again.
    shadowOf(cm).networkCallbacks.forEach {
        it.onAvailable(network)
        it.onCapabilitiesChanged(network, capabilities)
    }
}
