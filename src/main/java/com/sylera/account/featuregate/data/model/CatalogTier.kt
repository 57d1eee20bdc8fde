/*
 * Serializable holder for a tier's grant strings, empty when the field is absent.
 */
package com.sylera.account.featuregate.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogTier(val grants: List<String> = emptyList())
