/*
 * Maps raw Android key codes to logical device buttons. Each button owns a main code plus optional
 * alternative codes. The companion builds one lookup table from every code to its button, and then
 * checks that no code belongs to two buttons. Lookups fall back to Unknown, so callers always get
 * a button and never null.
 */
package com.dorritix.common

import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import com.diamondedge.logging.logging

enum class DeviceButton(
    val mainCode: Int,
    private val alternativeCodes: List<Int> = emptyList(),
) {
    Power(KeyEvent.KEYCODE_POWER),
    Home(500),
    Enter(
        mainCode = KeyEvent.KEYCODE_ENTER,
        alternativeCodes = listOf(
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BUTTON_SELECT,
        ),
    ),
    Backward(KeyEvent.KEYCODE_DPAD_LEFT),
    Forward(KeyEvent.KEYCODE_DPAD_RIGHT),
    Upward(
        mainCode = KeyEvent.KEYCODE_PAGE_UP,
        alternativeCodes = listOf(
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_DPAD_UP,
        ),
    ),
    Downward(
        mainCode = KeyEvent.KEYCODE_PAGE_DOWN,
        alternativeCodes = listOf(
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_DPAD_DOWN,
        ),
    ),
    VolumeUp(KeyEvent.KEYCODE_VOLUME_UP),
    VolumeDown(KeyEvent.KEYCODE_VOLUME_DOWN),

    Unknown(0);

    /**
     * Alternatives come first, then the main code. Only membership matters to the lookups below.
     */
    private val allCodes = alternativeCodes + mainCode

    companion object {
        private val log = logging()

        /**
         * toMap would silently keep the last button for a duplicate code, which is why the check
         * below exists.
         */
        private val codeToButton = entries.flatMap { button ->
            button.allCodes.map { it to button }
        }.toMap()

        /**
         * Runs after codeToButton is built. An overlap makes require throw, so loading
         * DeviceButton fails instead of routing a key to the wrong button.
         */
        init {
            val allButtonsCodes = entries.flatMap { it.allCodes }
            require(allButtonsCodes.distinct().size == allButtonsCodes.size) {
                "Overlapping button codes detected"
            }
        }

        fun from(keyCode: Int): DeviceButton {
            val button = codeToButton[keyCode] ?: Unknown
            log.d { "KeyCode $keyCode maps to ${button.name}" }
            return button
        }

        fun from(key: Key): DeviceButton {
            return from(key.nativeKeyCode)
        }

        /**
         * Matches only alternative codes. For example, KEYCODE_DPAD_CENTER gives Enter, but
         * KEYCODE_ENTER gives Unknown because it is Enter's main code.
         */
        fun fromAlternative(keyCode: Int): DeviceButton {
            val button = codeToButton[keyCode]?.takeIf {
                keyCode in it.alternativeCodes
            } ?: Unknown
            log.d { "Alternative KeyCode $keyCode maps to ${button.name}" }
            return button
        }
    }
}
