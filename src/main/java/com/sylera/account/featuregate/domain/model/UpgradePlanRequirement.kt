package com.sylera.account.featuregate.domain.model

/** Plan a feature requires when access is not granted. */
enum class UpgradePlanRequirement { Pro, Ultra, Unknown }
