/*
 * Builds the two ARColors palettes, DarkColors and LightColors, from private base colours;
 * AppTheme picks one by its dark-mode flag, and LocalColors falls back to DarkColors. Several
 * colours are shared: the orange, green, red and medium gray are the same in both palettes, while
 * gray, off-white and soft black swap roles between them. Both palettes are top-level vals, so the
 * Environment.isNavigatorDevice() checks for the dark ground and dark progress track run once,
 * when the ColorKt class is initialised, and not on each composition. The JvmName annotation
 * exposes these values to Java as static members of ColorKt.
 */
@file:JvmName("ColorKt")

package com.dorritix.realcompose.theme

import androidx.compose.ui.graphics.Color
import com.dorritix.common.Environment
import com.dorritix.common.isNavigatorDevice

// Base Colors
private val dorriTixBlue: Color = Color(0xFF00AAB9)
/**
 * Holds the same value as dorriTixBlue, so light-mode progress matches dark-mode progress.
 */
private val dorriTixDarkBlue: Color = Color(0xFF00AAB9)
/**
 * Dark palette uses it for focused, disabled and toggle surfaces, drawers and dark text; light
 * palette uses it for surfaceDefault and surfaceSelected.
 */
private val darkGray: Color = Color(0xFF3B3A3A)
/**
 * Roles mirror darkGray's: light palette surfaces and toggles, dark palette surfaceDefault and the
 * light text colours.
 */
private val lightGray: Color = Color(0xFFF2F2F2)
private val offWhite = Color(0xFFFAFAFA)
/**
 * Light palette's main text and on-colour, and the dark progress track on devices other than the
 * navigator.
 */
private val softBlack: Color = Color(0xFF272727)
/**
 * Holds the same value as darkBackgroundNavigator, so the navigator's dark ground matches that
 * public colour.
 */
private val navigatorDarkBackground = Color(0xFF252525)
/**
 * Same value as darkGray; chosen only for the dark progressTrack when isNavigatorDevice() is true.
 */
private val navigatorDarkSecondaryContainer = Color(0xFF3B3A3A)

/**
 * Used only for zebraStripes, identical in both palettes.
 */
private val dorriTixOrange: Color = Color(0xFFE9A165)
private val paleGreen: Color = Color(0xFF6BB700)
private val paleRed: Color = Color(0xFFDB4A4A)
private val mediumGray: Color = Color(0xFF969696)
/**
 * Public, unlike the other base colours, so code in other files can match the navigator's dark
 * background.
 */
val darkBackgroundNavigator = Color(0xFF252525)

/**
 * The dark palette's ground, its primary and background.
 */
private val darkGround = if (Environment.isNavigatorDevice()) navigatorDarkBackground else Color.Black

/**
 * App theme implementation for dark mode.
 */
val DarkColors = ARColors(
    primary = darkGround,
    onPrimary = Color.White,
    primarySurface = Color.White,
    onPrimarySurface = Color.White,
    // The screens' dark ground, as primary: their texts (textPrimary) are White.
    background = darkGround,
    surfaceDefault = lightGray,
    surfaceFocused = darkGray,
    surfaceDisabled = darkGray,
    surfaceSelected = offWhite,
    zebraStripes = dorriTixOrange,
    success = paleGreen,
    error = paleRed,
    disabled = mediumGray,
    selectableItem = Color.White,
    toggleButton = darkGray,
    onToggleButton = Color.White,
    toggleSwitch = darkGray,
    onToggleSwitch = Color.White,
    progress = dorriTixBlue,
    onProgress = Color.White,
    progressTrack = if (Environment.isNavigatorDevice()) navigatorDarkSecondaryContainer else softBlack,
    textPrimary = Color.White,
    textInverted = Color.White,
    textOnProgress = darkGray,
    textSelectable = Color.White,
    textNormal = darkGray,
    textDisabled = Color.White,
    textVoiceCommand = darkGray,
    drawerLeft = darkGray,
    onDrawerLeft = Color.White,
    drawerRight = darkGray,
    onDrawerRight = Color.White,
    alert = Color.Black,
    isLight = false
)

/**
 * App theme implementation for light mode.
 */
val LightColors = ARColors(
    primary = Color.White,
    onPrimary = Color.Black,
    primarySurface = softBlack,
    onPrimarySurface = softBlack,
    background = Color.White,
    surfaceDefault = darkGray,
    surfaceFocused = lightGray,
    surfaceDisabled = lightGray,
    surfaceSelected = darkGray,
    zebraStripes = dorriTixOrange,
    success = paleGreen,
    error = paleRed,
    disabled = mediumGray,
    selectableItem = softBlack,
    toggleButton = lightGray,
    onToggleButton = softBlack,
    toggleSwitch = lightGray,
    onToggleSwitch = softBlack,
    progress = dorriTixDarkBlue,
    onProgress = softBlack,
    progressTrack = lightGray,
    textPrimary = softBlack,
    textInverted = Color.White,
    textOnProgress = lightGray,
    textSelectable = Color.Black,
    textNormal = lightGray,
    textDisabled = Color.Black,
    textVoiceCommand = lightGray,
    drawerLeft = lightGray,
    onDrawerLeft = Color.Black,
    drawerRight = lightGray,
    onDrawerRight = softBlack,
    alert = Color.White,
    isLight = true
)
