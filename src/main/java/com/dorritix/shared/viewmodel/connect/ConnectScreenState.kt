package com.dorritix.shared.viewmodel.connect

import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.viewmodel.KmpViewState

/**
 * State for the Connect screen.
 *
 * This data class holds all the UI state for the connection screen,
 * including available glasses, search status, connection state, and errors.
 */
data class ConnectScreenState(
    val results: Set<DorriTixAdvertisement> = emptySet(),
    val activeSearch: Boolean = false,
    val chosenGlasses: String? = null,
    val connectedGlasses: String? = null,
    val error: ARDeviceConnectionError? = null
) : KmpViewState
