// The device's Bluetooth SCO volume stream (6), which every device has and Robolectric's
// AudioManager lacks (its maximum reads 0): a stream of a device's range, 0 to 15, whose index is
// set and read back. robolectric.properties names it.
package android.host

import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@Implements(AudioManager::class)
class HostAudioManager : ShadowAudioManager() {
    private var scoVolume = 7

    @Implementation
    override fun getStreamMaxVolume(streamType: Int): Int =
        if (streamType == STREAM_BLUETOOTH_SCO) 15 else super.getStreamMaxVolume(streamType)

    @Implementation
    override fun getStreamVolume(streamType: Int): Int =
        if (streamType == STREAM_BLUETOOTH_SCO) scoVolume else super.getStreamVolume(streamType)

    @Implementation
    override fun setStreamVolume(streamType: Int, index: Int, flags: Int) {
        // Keeps any index as given and ignores flags, whereas a device clamps the index into the
        // stream's range.
        if (streamType == STREAM_BLUETOOTH_SCO) scoVolume = index else super.setStreamVolume(streamType, index, flags)
    }

    private companion object {
        const val STREAM_BLUETOOTH_SCO = 6
    }
}
