package com.dorritix.realcompose.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Default typography tokens.
 */
object ARTypographyTokens {
    /**
     * Style for level 1 headings.
     */
    val heading1 = TextStyle(
        fontSize = 40.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 40.sp
    )

    /**
     * Style for level 2 headings.
     */
    val heading2 = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 32.sp
    )

    /**
     * Style for level 4 headings.
     */
    val heading4 = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 24.sp
    )

    /**
     * Style for level 5 headings.
     */
    val heading5 = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 24.sp
    )

    /**
     * Style for bold paragraphs.
     */
    val paragraphBold = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp
    )

    /**
     * Style for small paragraphs.
     */
    val paragraphMini = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp
    )

    /**
     * Style for voice commands.
     */
    val voiceCommand = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp
    )
}
