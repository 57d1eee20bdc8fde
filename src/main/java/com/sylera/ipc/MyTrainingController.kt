/*
 * Persists a training-completed flag in the secure system settings, stored as 1 for true and 0 for
 * false.
 */
package com.sylera.ipc

import android.content.ContentResolver
import android.provider.Settings

object MyTrainingController {

    private const val IS_TRAINING_COMPLETED = "is_training_completed"

    /**
     * A missing key, or any stored value other than 1, reads as false.
     */
    fun getIsTrainingCompleted(contentResolver: ContentResolver) = Settings.Secure.getInt(
        contentResolver,
        IS_TRAINING_COMPLETED,
        0,
    ) == 1

    fun setIsTrainingCompleted(contentResolver: ContentResolver, isCompleted: Boolean) {
        Settings.Secure.putInt(
            contentResolver,
            IS_TRAINING_COMPLETED,
            if (isCompleted) 1 else 0,
        )
    }
}
