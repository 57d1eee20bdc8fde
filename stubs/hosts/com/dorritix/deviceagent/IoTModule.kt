// Stand-in for the device agent's IoT hub service (another app on the glasses, not part of this
// project). It answers from its input: a module's connection string names the module and this
// device, and the device token is a JWT for this device that expires an hour after it is issued.
package com.dorritix.deviceagent

import android.app.Application
import android.content.ComponentName
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import java.util.Base64

class IoTModule(private val application: Application) : IIoTHub.Stub() {
    /** Whether the device agent reports the user as registered. */
    var userRegistered = false

    /** How many device tokens were issued. */
    var issued = 0
        private set

    private val deviceId: String
        get() = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID) ?: "glasses"

    override fun connectionString(moduleName: String): String =
        "HostName=iothub.local;DeviceId=$deviceId;ModuleId=$moduleName"

    override fun jwtToken(): JWTResponseModel {
        issued++
        val now = System.currentTimeMillis() / 1000
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: String) = encoder.encodeToString(json.toByteArray())
        val token = part("""{"alg":"none","typ":"JWT"}""") + "." +
            part("""{"sub":"iot|$deviceId","deviceId":"$deviceId","iat":$now,"exp":${now + 3600},"n":$issued}""") + "."
        return JWTResponseModel(token)
    }

    override fun isUserRegisteredInForesight(): Boolean = userRegistered

    companion object {
        val COMPONENT = ComponentName("com.dorritix.deviceagent", "com.dorritix.deviceagent.IoTModule")

        /** Makes [application]'s binds to the device agent reach a new stand-in, and returns it. */
        fun install(application: Application): IoTModule =
            IoTModule(application).also { shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, it) }
    }
}
