/*
 * Sends requests to an IIoTHub service in the device agent package through a single
 * ServiceProvider created at construction. The provider binds by package and component name and
 * turns the IBinder into the interface through the Stub.
 */
package com.sylera.iothub

import android.content.Context
import android.os.IBinder

import com.sylera.ipc.ServiceProvider
import com.diamondedge.logging.logging
import com.dorritix.coroutines.AppDispatchers
import com.dorritix.deviceagent.IIoTHub
import com.dorritix.deviceagent.JWTResponseModel

import kotlinx.coroutines.withContext

class IoTHub(private val context: Context, private val dispatchers: AppDispatchers) {

    private val iotHubServiceProvider: ServiceProvider<IIoTHub> =
        ServiceProvider(
            context,
            "com.dorritix.deviceagent",
            "com.dorritix.deviceagent.IoTModule",
            { binder: IBinder -> IIoTHub.Stub.asInterface(binder) },
        )

    companion object {
        private val log = logging()
    }

    suspend fun getDeviceProfileConnectionString(serviceClassName: String): String =
        withContext(dispatchers.IO) {
            // For example, package "com.example.app" and class "SyncService" give
            // "service:com.example.app:SyncService".
            val moduleName = "service:${context.packageName}:$serviceClassName"
            log.d { "Requesting module name $moduleName" }
            val service = iotHubServiceProvider.getService()
            val connectionString = service.connectionString(moduleName)
            // Logs only that the call succeeded and leaves the connection string out of the log.
            log.d { "Got connection string" }
            connectionString
        }

    suspend fun getJWT(): JWTResponseModel =
        withContext(dispatchers.IO) {
            iotHubServiceProvider.getService().jwtToken()
        }

    /**
     * Has no withContext, so the binder call runs on the caller's dispatcher, unlike the other two
     * methods.
     */
    suspend fun getIsUserRegisteredInForesight(): Boolean {
        val service = iotHubServiceProvider.getService()
        return service.isUserRegisteredInForesight
    }
}
