package com.dorritix.realcompose

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A base implementation for ViewModels implementing the Model View Intent (MVI) design
 * pattern.
 *
 * @param S The type representing all state in the screen/viewmodel
 * @param initialState The initial state to set the stateflow to
 */
abstract class BaseViewModel<S : BaseViewState>(initialState: S) : ViewModel() {

    /**
     * Backing field for state stored in a MutableStateFlow.
     */
    private val _state = MutableStateFlow(initialState)

    /**
     * Read only state exposed for components such as Views or Composables to
     * observe (collect) updates.
     */
    val state: StateFlow<S> = _state.asStateFlow()

    /**
     * Convenience property to retrieve the current snapshot of state.
     */
    val currentState: S
        get() = state.value

    /**
     * Update how derived [BaseViewState] differs from the original.  Safe to use from multiple
     * Coroutine contexts.
     *
     * @param reducer The operation to apply onto the current state
     */
    protected fun updateState(reducer: S.() -> S) {
        // MutableStateFlow.update retries the reducer on contention, so the reducer can run more
        // than once and must stay free of side effects; the result is compared with equals, and an
        // equal state emits nothing.
        _state.update { it.reducer() }
    }

    /**
     * Explicitly allow opt out of inbuilt thread safety, and set a new value for the UI
     * state stored in the StateFlow.  [updateState] is the thread safe alternative.
     *
     * @param value The derived [BaseViewState] to set the value of in the UI component
     */
    protected fun setCurrentState(value: S) {
        // A plain write replaces whatever another coroutine set between reading currentState and
        // this call, so a read-modify-write through here can lose an update.
        _state.value = value
    }
}
