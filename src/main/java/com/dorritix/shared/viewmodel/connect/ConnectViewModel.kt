package com.dorritix.shared.viewmodel.connect

import com.diamondedge.logging.logging
import com.dorritix.shared.data.device.SavedDeviceRepository
import com.dorritix.shared.domain.link.ARDeviceConnectionError
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.DorriTixAdvertisement
import com.dorritix.shared.domain.model.isSameDeviceAs
import com.dorritix.shared.utils.ConnectionsSettings
import com.dorritix.shared.utils.Resource
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class ConnectViewModel(
  private val repository: LinkRepository,
  private val connectionsSettings: ConnectionsSettings,
  private val savedDeviceRepository: SavedDeviceRepository,
) : KmpViewModel<ConnectScreenState>(initialState = ConnectScreenState()) {

  // Hold on to the jobs to potentially cancel later
  private var connectJob: Job? = null
  private var discoveryJob: Job? = null

  /**
   * Read once at construction and used only for logging. processScanResult re-reads the settings
   * so it sees updates.
   */
  private val previouslyConnected = connectionsSettings.getConnectedGlasses()

  init {
    // check if already connected
    if (repository.link.value != null) {
      log.debug {
        "Already connected to ${previouslyConnected} ${repository.link.value}; changing state"
      }
      updateState { copy(connectedGlasses = repository.link.value!!.name.value) }
    }

    // if user disconnects then reconnection state resets, cleaning the screen
    viewModelScope.launch {
      // Collects for the life of viewModelScope. Only a null link clears state; a new link does
      // not set connectedGlasses here.
      repository.link.collect { link ->
        if (link == null) {
          updateState {
            copy(chosenGlasses = null, connectedGlasses = null, error = null)
          }
        }
      }
    }
  }

  fun connectGlasses(dorriTixAdvertisement: DorriTixAdvertisement) {
    log.debug { "Called connect glasses $dorriTixAdvertisement" }

    // Any active connection attempt?
    if (connectJob != null) {
      log.debug { "Already connecting" }
      return
    }

    // Already connected to this device?
    val activeDeviceName = currentState.connectedGlasses
    // Skips a reconnect to the device already shown as connected.
    if (activeDeviceName != null && activeDeviceName.isSameDeviceAs(dorriTixAdvertisement.name)) {
      log.debug { "${dorriTixAdvertisement.name} is already connected" }
      return
    }

    log.debug { "Clicked glasses" }

    connectJob =
      repository
        .connect(dorriTixAdvertisement)
        .onStart {
          updateState {
            // Clears any earlier error as soon as a new attempt begins.
            copy(chosenGlasses = dorriTixAdvertisement.name, error = null)
          }
        }
        .onEach { resource ->
          when (resource) {
            is Resource.Success -> {
              // The name is persisted so later scans can recognise this device and reconnect
              // automatically.
              connectionsSettings.addConnectedGlasses(dorriTixAdvertisement.name)
              log.debug { "Connection received success ${dorriTixAdvertisement.name}" }
              // Scanning stops once connected. The discovery job's completion handler then sets
              // activeSearch to false.
              stopGlassesDiscovery()
              updateState {
                copy(
                  chosenGlasses = null,
                  connectedGlasses = dorriTixAdvertisement.name,
                )
              }
            }

            is Resource.Loading -> {}

            is Resource.Error -> {
              updateState { copy(error = resource.exception) }
              log.error { "Connecting to glasses failed" }
              // Clearing the stored name stops processScanResult from auto-reconnecting to a
              // device that just failed.
              connectionsSettings.removeConnectedGlasses()
            }
          }
        }
        .launchIn(viewModelScope)

    // Runs on success, error or cancellation, so connectJob is cleared and a later connectGlasses
    // call is not rejected as "Already connecting".
    val job = connectJob
    job?.invokeOnCompletion { if (connectJob === job) cancelConnect() }
  }

  /**
   * Scans for devices on a repeating [SCAN_RESTART_INTERVAL] cycle. Each emission triggers a
   * [LinkRepository.search] call; [collectLatest] cancels and restarts the inner scan on every tick.
   *
   * If [discoveryJob] is already active, this returns without starting another scanning loop. The
   * [discoveryJob]'s completion handler clears activeSearch when the loop terminates.
   */
  fun startGlassesDiscovery() {
    // This guard prevents a second, parallel scanning loop.
    if (discoveryJob?.isActive == true) return

    discoveryJob =
      viewModelScope
        .launch {
          flow {
              // Emits once before the first delay, so the first scan starts at once instead of
              // after SCAN_RESTART_INTERVAL.
              emit(Unit)
              while (true) {
                // collectLatest cancels the still-running search on each tick, so at most one
                // search runs at a time.
                delay(SCAN_RESTART_INTERVAL)
                emit(Unit)
              }
            }
            .collectLatest {
              log.debug { "Restarting the scanner" }
              repository.search().collect { result -> processScanResult(result) }
            }
        }
        .also { it.invokeOnCompletion { updateState { copy(activeSearch = false) } } }

    // Set after launch. If the job has already completed, its handler may have run first and this
    // would leave activeSearch true.
    updateState { copy(activeSearch = true) }
    log.debug { "Searching for glasses..." }
  }

  /**
   * Updates device list, propagates errors, and triggers auto-reconnect to the previously connected
   * glasses.
   */
  private fun processScanResult(
    scanResult: Resource<Set<DorriTixAdvertisement>, ARDeviceConnectionError>
  ) {
    when (scanResult) {
      is Resource.Success -> {
        // Terminal emission — scan is complete.
        updateState { copy(results = scanResult.data, activeSearch = false) }
      }
      is Resource.Loading -> {
        // Progressive update — keep spinner visible (Loading never sets activeSearch = false).
        updateState { copy(results = scanResult.partialData) }

        // Auto-reconnect only when we recognise the previously connected device in this scan.
        val prevName = connectionsSettings.getConnectedGlasses() ?: return
        // This runs on every Loading emission, so a match can be seen many times per scan. Repeat
        // attempts are stopped by the connectJob guard and the already-connected check in
        // connectGlasses.
        val previousDevice = scanResult.partialData.firstOrNull { it.name.isSameDeviceAs(prevName) }
        if (previousDevice != null) {
          val savedNames = savedDeviceRepository.getAll().map { it.name }
          // A device removed from the saved list is not reconnected, even if settings still name
          // it as previously connected.
          if (!savedNames.any { it.isSameDeviceAs(previousDevice.name) }) {
            log.debug {
              "Not reconnecting to ${previousDevice.name}: no longer a saved device"
            }
            return
          }
          log.debug { "Connecting to the previous glasses: ${previousDevice.name}" }
          connectGlasses(previousDevice)
        }
      }
      is Resource.Error -> {
        // Terminal error — scan is over.
        updateState { copy(activeSearch = false, error = scanResult.exception) }
      }
    }
  }

  /**
   * Cancels discovery and any pending connection, and clears the selected glasses and the connection
   * error so a subsequent [connectGlasses] call starts from a clean slate. Safe to call when no
   * state is dirty — all operations are no-ops in that case.
   */
  fun resetForReconnect() {
    log.debug { "resetForReconnect: clearing stale state" }
    // Cancelling triggers the job's completion handler, which sets activeSearch to false.
    discoveryJob?.cancel()
    discoveryJob = null
    // Cancelling runs the invokeOnCompletion handler, which calls cancelConnect only while
    // connectJob still refers to that job.
    connectJob?.cancel()
    connectJob = null
    updateState { copy(chosenGlasses = null, error = null) }
  }

  /**
   * Stops only the discovery scan without touching connection-state fields. Use
   * [resetForReconnect] if the intent is to also cancel a pending [connectGlasses] job.
   */
  fun stopGlassesDiscovery() {
    log.debug { "Cancelling search" }
    discoveryJob?.cancel()
    discoveryJob = null
  }

  private fun cancelConnect() {
    log.debug { "Canceled connect" }
    connectJob?.cancel()
    connectJob = null
  }

  companion object {
    private val log = logging()

    /** Restart the scanner every 2 minutes. */
    private val SCAN_RESTART_INTERVAL: Duration = 2.toDuration(DurationUnit.MINUTES)
  }
}
