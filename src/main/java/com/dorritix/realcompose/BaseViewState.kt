package com.dorritix.realcompose

/**
 * A generic [BaseViewState] to be implemented for state classes held
 * in various ViewModels.
 */
interface BaseViewState
