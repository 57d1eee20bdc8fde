package com.dorritix.shared.di

import kotlinx.serialization.json.Json

/** The module's JSON: server answers and stored settings, read leniently. */
val json = Json { ignoreUnknownKeys = true }
