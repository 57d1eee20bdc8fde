/*
 * Composes a column of the kit's pieces in one scaled activity and checks them through key events,
 * clicks, the clipboard and the placed texts. The cyclic focus cluster is driven with d-pad keys,
 * and ENTER clicks whichever button holds focus, recording its index in pressed. The toast is
 * shown by the Press button and watched until it hides on the real clock. The second test calls
 * calculateLayout directly with fixed sizes, so every position can be checked to the pixel.
 */
package com.dorritix.realcompose

import android.content.ClipboardManager
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.dorritix.realcompose.scrollbar.VerticalScrollbar
import com.dorritix.realcompose.theme.AppTheme
import com.dorritix.realcompose.toast.Toast
import com.dorritix.realcompose.toast.ToastState
import com.dorritix.realcompose.toast.rememberToastState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.click
import testing.idleMain
import testing.texts
import kotlin.time.Duration.Companion.milliseconds

/** R1 text and theme, R2 navigable buttons and a focus cluster, R4 the scrollbar, R5 a toast, R7 a flow row that overflows. */
@RunWith(RobolectricTestRunner::class)
class UiKitTest {
    @Test fun theKitsPiecesShowAndAct() {
        // lateinit because both are assigned inside the composition and read only after the first
        // idle.
        lateinit var toast: ToastState
        lateinit var cluster: List<FocusNavigationParams>
        val pressed = mutableListOf<Int>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setScaledContent {
            AppTheme {
                Column {
                    toast = rememberToastState()
                    cluster = rememberCyclicFocusNavigationParams(3)
                    ARText("serial 42", allowCopyToClipboard = true)
                    // Uppercasing turns the sharp s into two letters, so the placed text should
                    // read STRASSE.
                    ARText("straße".localizedUppercase())
                    NavigableButton(onClick = { toast.show("pressed") }, focusParams = FocusNavigationParams.single(remember { FocusRequester() })) {
                        Text("Press")
                    }
                    cluster.forEachIndexed { i, params -> NavigableButton(onClick = { pressed += i }, focusParams = params) { Text("$i") } }
                    Toast(state = toast, duration = 300.milliseconds) { Text(toast.text) }
                    // 80 tags cannot all fit on one line; the indicator lambda receives the number
                    // of tags that were left out.
                    ContextualFlowRow(items = (1..80).map { "tag $it" }, overflowIndicator = { Text("+$it") }, maxLines = 1) { Text(it) }
                    VerticalScrollbar(state = rememberScrollState(), color = Color.Gray)
                }
            }
        }
        idleMain()
        // a cluster of three: right moves on and wraps from the last to the first, left wraps back
        cluster[0].currentFocusRequester.requestFocus()
        idleMain()
        // Each key is sent as a down and an up followed by an idle, so focus has moved before the
        // next key arrives.
        fun press(vararg keys: Int) = keys.forEach { key ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            idleMain()
        }
        // Starting at 0: right to 1 and press, right to 2 and press, right wraps to 0 and press,
        // left wraps back to 2 and press, which gives 1, 2, 0, 2.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER)
        assertEquals(listOf(1, 2, 0, 2), pressed)
        val shown = activity.window.decorView.texts(placedOnly = true)
        assertTrue("shown: $shown", "STRASSE" in shown)
        // the flow row's one placed indicator counts the tags that did not fit on its one line
        val placed = shown.count { it.startsWith("tag ") }
        assertTrue("placed $placed", placed in 1..79)
        // Exactly one indicator is placed, and its number plus the placed tags make 80; for
        // example, 12 placed tags call for +68.
        assertEquals(listOf("+${80 - placed}"), shown.filter { it.startsWith("+") })

        activity.window.decorView.click("serial 42")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("serial 42", clipboard.primaryClip!!.getItemAt(0).text.toString())
        activity.window.decorView.click("Press")
        repeat(10) { idleMain() }
        assertTrue("pressed" in activity.window.decorView.texts())
        // it hides itself after its duration, on the real clock
        repeat(100) { if (toast.visible) { Thread.sleep(20); idleMain() } }
        assertFalse(toast.visible)
    }

    @Test fun aFlowRowKeepsRoomForItsIndicatorOnTheLastLine() {
        val items = List(5) { IntSize(30, 10) }
        // all fit on two lines: no indicator
        val all = calculateLayout(items, 20, 10, maxWidth = 100, maxLines = 2, horizontalSpacing = 5, verticalSpacing = 4)
        assertNull(all.indicatorPosition)
        assertEquals(listOf(0 to 0, 35 to 0, 70 to 0, 0 to 14, 35 to 14), all.itemPositions.map { it.x to it.y })
        // one line: the third item would fit, but then the indicator would not
        val one = calculateLayout(items, 20, 10, maxWidth = 100, maxLines = 1, horizontalSpacing = 5, verticalSpacing = 4)
        assertEquals(2, one.itemPositions.size)
        assertEquals(70 to 0, one.indicatorPosition)
        assertEquals(90, one.width)
    }
}
