/*
 * Shows an InfoScreen inside AppTheme in a real activity and checks that its title and message are
 * laid out. It also checks that the text colour differs from the ground colour. The test then
 * waits on the real clock until the action runs. The action increments a counter, so the final
 * equality also shows that the action ran exactly once and not on every recomposition.
 */
package com.dorritix.realcompose

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import com.dorritix.realcompose.screen.InfoScreen
import com.dorritix.realcompose.theme.AppTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.groundColor
import testing.idleMain
import testing.textColor
import testing.texts
import kotlin.time.Duration.Companion.milliseconds

/** R6: an info screen shows its texts on its ground and runs its action once its delay is over. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InfoScreenTest {
    @Test fun showsItsTextsThenActs() {
        var acted = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            AppTheme { InfoScreen(Icons.Default.Clear, "No network", "Try again later", actionDelay = 200.milliseconds) { acted++ } }
        }
        idleMain()
        val shown = activity.window.decorView.texts()
        assertTrue("shown: $shown", shown.containsAll(listOf("No network", "Try again later")))
        assertNotEquals(activity.window.decorView.groundColor(), activity.window.decorView.textColor("No network"))
        // the delay runs on the real clock
        repeat(100) { if (acted == 0) { Thread.sleep(50); idleMain() } }
        assertEquals(1, acted)
    }
}
