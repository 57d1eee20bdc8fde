/*
 * Mirrors a linked device's brightness, volume and torch state for the UI and forwards user
 * changes to that device. The init collector follows the repository's current link. It resets
 * state when the link is null; otherwise it copies the link's flows into state, and collectLatest
 * cancels those inner collectors when the link changes. Setters act on whichever link is current
 * when they run. The brightness-mode and torch setters use flags so only one request of each kind
 * is in flight.
 */
package com.dorritix.shared.viewmodel.arccontrol

import com.diamondedge.logging.logging
import com.dorritix.common.Percentage
import com.dorritix.shared.domain.link.LinkRepository
import com.dorritix.shared.domain.model.BrightnessMode
import com.dorritix.shared.viewmodel.KmpViewModel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ARDeviceControlViewModel(
    private val repository: LinkRepository,
) : KmpViewModel<ARDeviceControlState>(ARDeviceControlState()) {

    init {
        viewModelScope.launch {
            repository.link.collectLatest { link ->
                if (link == null) {
                    // With no link, every field returns to its default, so values from the
                    // previous link are not shown.
                    updateState { ARDeviceControlState() }
                    return@collectLatest
                }
                updateState {
                    copy(
                        canModifyBrightness = true,
                        canModifyTorch = true
                    )
                }
                // coroutineScope suspends until all three children finish, so collectLatest can
                // cancel them together when a new link arrives.
                coroutineScope {
                    launch {
                        // combine emits only after both flows have emitted once, then again on
                        // every change of either.
                        combine(link.brightnessMode, link.brightness) { brightnessMode, brightness ->
                            BrightnessState(
                                percentage = brightness,
                                mode = brightnessMode,
                            )
                        }
                            .collect { brightnessUpdate ->
                                updateState { copy(brightness = brightnessUpdate) }
                            }
                    }
                    launch {
                        link.volume
                            .collect { volume ->
                                updateState { copy(volume = volume) }
                            }
                    }
                    launch {
                        link.torchState
                            .collect { torchState ->
                                updateState {
                                    // Setting the flag to true here means any torch update from
                                    // the device also releases the lock set by setTorch.
                                    copy(
                                        torchState = torchState,
                                        canModifyTorch = true
                                    )
                                }
                            }
                    }

                }

            }
        }
    }

    fun setVolume(percentage: Percentage) {
        viewModelScope.launch {
            // When no link is present, the call does nothing.
            repository.link.value?.setVolume(percentage)
        }
    }

    fun setBrightness(percentage: Percentage) {
        viewModelScope.launch {
            repository.link.value?.setBrightness(percentage)
        }
    }

    fun setBrightnessMode(brightnessMode: BrightnessMode) {
        // A call made while an earlier request is pending is dropped, not queued.
        if (!currentState.canModifyBrightness) return
        // Block further mode changes until this request has finished
        updateState { copy(canModifyBrightness = false) }
        viewModelScope.launch {
            repository.link.value?.setBrightnessMode(brightnessMode)
            // This also runs when there is no link, because the safe call yields null without
            // suspending.
            updateState { copy(canModifyBrightness = true) }
        }
    }

    fun setTorch(on: Boolean) {
        if (currentState.canModifyTorch.not()) return
        // Block further torch changes until this request has finished
        updateState { copy(canModifyTorch = false) }
        viewModelScope.launch {
            val result = repository.link.value?.setTorch(on)
            log.d { "setTorch($on) returned $result" }
            updateState { copy(canModifyTorch = true) }
        }
    }

    companion object {
        /**
         * One logger is shared by all instances.
         */
        private val log = logging()
    }
}
