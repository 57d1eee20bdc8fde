// Stand-in for moko-mvvm's ViewModel (dev.icerock.moko:mvvm-core), whose Android build no registry
// serves: an androidx ViewModel with its own scope on the main thread, cancelled when cleared.
package dev.icerock.moko.mvvm.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class ViewModel : androidx.lifecycle.ViewModel() {
    val viewModelScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    public override fun onCleared() {
        viewModelScope.cancel()
        super.onCleared()
    }
}
