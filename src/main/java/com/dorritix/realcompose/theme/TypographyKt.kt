/*
 * Builds the Material 3 Typography that AppTheme hands MaterialTheme by default. Only bodyLarge
 * and titleLarge are set here, both bold with 0.5 sp letter spacing; every other style keeps the
 * Typography constructor's defaults.
 */
@file:JvmName("TypographyKt")

package com.dorritix.realcompose.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Typography = Typography(
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 32.sp,
        fontFamily = FontFamily.Default,
        letterSpacing = 0.5.sp
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 40.sp,
        lineHeight = 40.sp,
        fontFamily = FontFamily.Default,
        letterSpacing = 0.5.sp
    )
)
