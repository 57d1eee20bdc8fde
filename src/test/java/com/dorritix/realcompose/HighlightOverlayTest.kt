/*
 * Renders HighlightOverlayImage in a real activity, with a black base and a white overlay, and
 * samples the centre pixel on the real clock. While highlighting is on, the test expects both
 * bright and dark frames. After highlighting is switched off, it expects a dark frame. The
 * highlight flag is Compose state, so assigning it recomposes the content before the last check.
 */
package com.dorritix.realcompose

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.unit.dp
import com.dorritix.realcompose.animation.HighlightOverlayImage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testing.drawn
import testing.idleMain
import kotlin.time.Duration.Companion.milliseconds

/** R8: the overlay fades in and out over the base image while highlighting, and is gone when it stops. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HighlightOverlayTest {
    @Test fun theOverlayBlinksWhileHighlighting() {
        var highlight by mutableStateOf(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            HighlightOverlayImage(ColorPainter(Color.Black), ColorPainter(Color.White), highlightInterval = 300.milliseconds,
                shouldHighlight = highlight, baseInterval = 300.milliseconds, modifier = Modifier.size(40.dp))
        }
        val view = activity.window.decorView
        // The low byte of the ARGB pixel is its blue channel, which is near 255 over the white
        // overlay and near 0 over the black base.
        fun centre(): Int = view.drawn().getPixel(20, 20) and 0xFF
        // the overlay's alpha follows the phases on the real clock
        val seen = mutableSetOf<Boolean>()
        // 150 rounds of 10 ms span about 1.5 s, which covers several 300 ms phases; a value above
        // 200 counts as the overlay showing.
        repeat(150) { idleMain(); seen += centre() > 200; Thread.sleep(10) }
        assertTrue("seen $seen", seen == setOf(true, false))
        highlight = false
        // Several idle passes let the recomposition and the fade-out settle before the dark check.
        repeat(5) { idleMain() }
        assertTrue(centre() < 50)
    }
}
