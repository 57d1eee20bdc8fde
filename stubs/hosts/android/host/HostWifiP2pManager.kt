// The phone's Wi-Fi Direct, which Robolectric's WifiP2pManager lacks (its discoverPeers reaches a
// service that isn't there): discovery starts and finds no peers, as on a phone with no glasses in
// Wi-Fi Direct range. robolectric.properties names it.
package android.host

import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class HostWifiP2pManager : ShadowWifiP2pManager() {
    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        // Always calls onSuccess; on Android, onFailure may come instead, with reasons such as
        // BUSY.
        listener?.onSuccess()
    }

    @Implementation
    protected fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener?) {
        listener?.onPeersAvailable(WifiP2pDeviceList())
    }
}
