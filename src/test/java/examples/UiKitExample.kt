/*
 * Renders a UI kit screen with native graphics so that text is measured at its real width. The
 * screen holds a title, a one-line flow row of 60 tags whose overflow indicator receives the
 * number of tags that did not fit, and a focusable button. After the main looper idles, the
 * example prints the placed texts and clicks the button, whose handler prints a line; nothing is
 * asserted.
 */
package examples

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dorritix.realcompose.ARText
import com.dorritix.realcompose.ContextualFlowRow
import com.dorritix.realcompose.FocusNavigationParams
import com.dorritix.realcompose.NavigableButton
import com.dorritix.realcompose.setScaledContent
import com.dorritix.realcompose.theme.AppTheme
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.click
import testing.idleMain
import testing.texts

/**
 * The UI kit in short, as an app on the glasses uses it: a scaled screen in the kit's theme with a
 * title, a row of tags that shows how many did not fit, and a button; prints what it shows (drawn
 * natively, so text has its real widths).
 * Run: mvn -B test -Dtest=UiKitExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiKitExample {
    @Test fun run() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setScaledContent {
            AppTheme {
                Column {
                    ARText("Nearby devices")
                    // With maxLines = 1, most of the 60 tags cannot fit, and the indicator's
                    // argument is the count left out.
                    ContextualFlowRow(items = (1..60).map { "device $it" }, overflowIndicator = { Text("+$it more") }, maxLines = 1) { Text(it) }
                    // remember keeps the same FocusRequester across recompositions.
                    NavigableButton(onClick = { println("button pressed") }, focusParams = FocusNavigationParams.single(remember { FocusRequester() })) {
                        Text("Connect")
                    }
                }
            }
        }
        idleMain()
        // placedOnly = true asks the helper only for texts that were placed in the layout.
        println("shown: ${activity.window.decorView.texts(placedOnly = true)}")
        activity.window.decorView.click("Connect")
    }
}
