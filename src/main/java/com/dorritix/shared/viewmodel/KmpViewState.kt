package com.dorritix.shared.viewmodel

/**
 * Requires that your ViewModel has a state defined
 */
interface KmpViewState
