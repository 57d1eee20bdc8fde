/*
 * Shows the localized request-permissions string, uppercased, as 28sp text in whatever color the
 * caller passes in.
 */
package com.dorritix.realcompose.guard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.R
import com.dorritix.realcompose.localizedUppercase

/**
 * As a RowScope extension taking a Color, this lambda fits any row-content slot that supplies a
 * color.
 */
internal val permissionGuardLambda: @Composable RowScope.(Color) -> Unit = { contentColor ->
    ARText(
        text = stringResource(R.string.libs_real_compose_request_permissions).localizedUppercase(),
        color = contentColor,
        fontSize = 28.sp,
    )
}
