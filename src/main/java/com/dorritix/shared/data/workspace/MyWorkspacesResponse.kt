/*
 * Serializable workspace-list response; a missing workspaces field decodes as an empty list.
 */
package com.dorritix.shared.data.workspace

import kotlinx.serialization.Serializable

@Serializable
data class MyWorkspacesResponse(val workspaces: List<Workspace> = emptyList())
