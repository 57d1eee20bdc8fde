package com.sylera.account.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CorporateFare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorritix.realcompose.theme.AppTheme

// Organization icon drawn inside a circle.
internal val corporateFareIcon: @Composable BoxScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.CorporateFare,
        contentDescription = null,
        modifier = Modifier.size(44.dp),
        tint = AppTheme.colors.regularText
    )
}
