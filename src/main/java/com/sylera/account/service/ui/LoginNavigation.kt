/*
 * Runs the login flow as a navigation graph that starts on the Auth0 screen and can branch to a
 * coming-soon screen, a companion connection screen or a companion login status screen. Whether
 * companion login is available, read from the shared view model, decides which branch the
 * companion button takes. The status screen is opened only when starting companion login reports
 * an overlay was started.
 */
package com.sylera.account.service.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sylera.account.service.auth0.Auth0LoginScreen
import com.sylera.account.service.login.LoginRoutes
import com.sylera.account.service.login.LoginViewModel
import com.sylera.account.service.login.companion.LoginCoordinator
import com.sylera.account.service.login.companion.ui.CompanionLoginStatusScreen
import com.sylera.account.ui.ComingSoonScreen
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.runtime.rememberCoroutineScope

@Composable
fun LoginNavigation(
    onNavigateBack: () -> Unit,
    viewModel: LoginViewModel = koinViewModel(),
    coordinator: LoginCoordinator = koinInject(),
) {
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    val companionAvailable by viewModel.companionLoginAvailable.collectAsStateWithLifecycle()

    fun popToAuth0() {
        // With inclusive false, Auth0Login stays on the stack, so every sub-screen's exit lands on
        // it instead of leaving the graph.
        navController.popBackStack(LoginRoutes.Auth0Login::class, inclusive = false)
    }

    fun startCompanionAndNavigate() {
        // Runs in a scope tied to this composable, so a pending start is cancelled if
        // LoginNavigation leaves composition.
        scope.launch {
            val startedOverlay = viewModel.startCompanionLogin()
            if (startedOverlay) {
                navController.navigate(LoginRoutes.CompanionLoginStatus)
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = LoginRoutes.Auth0Login,
    ) {
        composable<LoginRoutes.Auth0Login> {
            Auth0LoginScreen(
                onNavigateBack = onNavigateBack,
                onCompanionApp = {
                    if (companionAvailable) {
                        startCompanionAndNavigate()
                    } else {
                        navController.navigate(LoginRoutes.ComingSoon)
                    }
                },
                viewModel = viewModel,
            )
        }
        composable<LoginRoutes.ComingSoon> {
            ComingSoonScreen(onNavigateBack = { popToAuth0() })
        }
        composable<LoginRoutes.CompanionConnection> {
            // Keyed on availability: if it turns true while this screen is shown, the effect
            // reruns and starts companion login; while false, the connection screen just stays.
            LaunchedEffect(companionAvailable) {
                if (companionAvailable) {
                    val startedOverlay = viewModel.startCompanionLogin()
                    if (startedOverlay) {
                        navController.navigate(LoginRoutes.CompanionLoginStatus) {
                            // Clears CompanionConnection from the stack, so backing out of the
                            // status screen returns to Auth0Login rather than re-running this
                            // effect.
                            popUpTo<LoginRoutes.Auth0Login> { inclusive = false }
                        }
                    }
                }
            }
            CompanionConnectionScreen(
                onNavigateBack = { popToAuth0() },
                onCancelRequest = { popToAuth0() },
            )
        }
        composable<LoginRoutes.CompanionLoginStatus> {
            CompanionLoginStatusScreen(
                coordinator = coordinator,
                onLeftFlow = { popToAuth0() },
            )
        }
    }
}
