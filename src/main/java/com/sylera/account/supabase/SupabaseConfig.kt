/*
 * Bundles one environment's Supabase URL and anon key, with an optional functions URL.
 */
package com.sylera.account.supabase

import com.dorritix.environmentbridge.Environment

data class SupabaseConfig(
  val environment: Environment,
  val url: String,
  val anonKey: String,
  val functionsUrl: String? = null,
)
