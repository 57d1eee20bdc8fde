package com.dorritix.shared.viewmodel

import com.diamondedge.logging.KmLog
import com.dorritix.shared.platform
import com.dorritix.shared.utils.CStateFlow
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * ViewModel logic for a specific screen that fully supports Kotlin Multiplatform and iOS.
 *
 * See examples below
 *
 * Example: Using Koin dependency injection (binding module'd): `by inject()`
 * Example: Using states:
 *          private val _state: MutableStateFlow<MyStateA> = MutableStateFlow(initialState)
 *          val state: CStateFlow<MyStateA> = _state.wrap()
 *
 * > _state.update { state ... }
 * > or
 * > currentState = state.value.copy(...)
 */
abstract class KmpViewModel<S: KmpViewState>(initialState: S): ViewModel(), KoinComponent {

    private val _state = MutableStateFlow(initialState)
    val state: CStateFlow<S> =CStateFlow(_state)

    fun updateState(reducer: S.() -> S) {
        // update retries the reducer if another writer changes the state meanwhile, so the reducer
        // may run more than once and should have no side effects.
        _state.update(reducer)
    }

    /**
     * Assigning here overwrites without comparing; use updateState when the new value is built
     * from the old one.
     */
    var currentState: S
        get() = state.value
        set(value) { _state.value = value }

    /**
     * Can be used to collect distinct changes of a single property of the state
     * Example: `collectState(UiState::viewState) { state ... }`
     */
    protected fun <A> collectState(
        prop1: KProperty1<S, A>,
        collector: suspend (A) -> Unit
    ) {
        viewModelScope.launch {
            // The current value is delivered at once, then the collector runs only when the
            // property changes by equals. Collection lasts until viewModelScope is cancelled.
            state.map { prop1.get(it) }
                .distinctUntilChanged()
                .collect { collector(it) }
        }
    }

    /**
     * Logs changes to the UI state as DEBUG, only on debug platforms
     */
    @Suppress("SafeCallsOnDebug")
    protected fun logStateChanges(log: KmLog) {
        // On non-debug platforms no collector is started at all.
        if (platform.isDebug) {
            viewModelScope.launch {
                state.collect {
                    log.debug { "New state ${it}" }
                }
            }
        }
    }

    /**
     * Can be used confidently from the UI layer when the view already observes the StateFlow value
     * and thereby can use it to perform actions.
     */
    protected inline fun <reified SS : S> stateGuard(): SS {
        return currentState as? SS
            ?: throw IllegalStateException("State needs to be in ${SS::class.qualifiedName}")
    }

    /**
     * Same as [stateGuard] but gives access to the state as receiver within the given [block]
     */
    protected inline fun <reified SS : S> stateGuard(block: SS.() -> Unit) {
        (currentState as? SS)?.let(block)
            ?: throw IllegalStateException("State needs to be in ${SS::class.qualifiedName}")
    }

}
