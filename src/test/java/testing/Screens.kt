/*
 * Drives Robolectric's main looper and reads and clicks Compose content through its semantics
 * tree. idleMain advances the looper and the clock one frame at a time, and the polling helpers
 * (pumping, waitFor) call it in a loop. texts, node, textColor and click all walk the semantics
 * roots found under a view hierarchy. Posted work runs only while one of these keeps the looper
 * going, so a test that waits must keep calling them.
 */
package testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper for a frame: the tasks due in the next 20 ms, at most 500 of them, so that
 * an animation that posts again at once cannot keep it here; then its clock moves on to that time.
 */
fun idleMain() {
    val looper = shadowOf(Looper.getMainLooper())
    val until = android.os.SystemClock.uptimeMillis() + 20
    var budget = 500
    while (budget-- > 0) {
        // A time of 0 is taken as an empty queue. A task due after the frame's end also ends the
        // loop and is left queued.
        val next = looper.nextScheduledTaskTime.toMillis()
        if (next == 0L || next > until) break
        looper.runOneTask()
    }
    val now = android.os.SystemClock.uptimeMillis()
    // The clock only moves forward. For example, at uptime 1000, tasks due by 1020 run, and the
    // clock is then advanced by whatever remains to reach 1020; if it is already at 1020 or later,
    // it stays.
    if (now < until) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(until - now))
}

/**
 * Collects the root semantics node of every Compose view under this view, depth first in child
 * order. Unmerged roots keep each text node separate instead of folding it into its clickable
 * parent.
 */
private fun View.semanticsRoots(): List<SemanticsNode> {
    val roots = mutableListOf<SemanticsNode>()
    fun walk(v: View) {
        if (v is ViewRootForTest) roots += v.semanticsOwner.unmergedRootSemanticsNode
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return roots
}

/**
 * Every node of the subtree, each parent before its children.
 */
private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/** The texts and content descriptions that the Compose content under this view holds; [placedOnly] leaves out those composed but never placed. */
fun View.texts(placedOnly: Boolean = false): List<String> = semanticsRoots().flatMap { it.all() }.filter { !placedOnly || it.layoutInfo.isPlaced }.flatMap { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}

/**
 * The first node in walk order whose text equals [text] exactly or whose content descriptions
 * contain it. Throws NoSuchElementException when none does.
 */
private fun View.node(text: String) = semanticsRoots().flatMap { it.all() }.first { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
}

/** The colour that the node showing [text] draws it in. */
fun View.textColor(text: String): androidx.compose.ui.graphics.Color {
    val layouts = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
    // The action fills the list with the node's text layout, and single() fails unless exactly one
    // layout was added. config[...] throws when the node has no such action, as on a node that is
    // not text.
    node(text).config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
    return layouts.single().layoutInput.style.color
}

/** This view drawn into a bitmap (real pixels under GraphicsMode NATIVE). */
fun View.drawn(): android.graphics.Bitmap =
    android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888).also { draw(android.graphics.Canvas(it)) }

/** The colour of the screen's ground as drawn: its pixel at the bottom-left corner, away from any text. */
fun View.groundColor() = androidx.compose.ui.graphics.Color(drawn().getPixel(2, height - 3))

/** Clicks the node that shows [text] (or the nearest clickable parent of it). */
fun View.click(text: String) {
    var clickable: SemanticsNode? = node(text)
    // Climbs through parents until one has an OnClick, so matching the text inside a button clicks
    // the button. It ends at null past the root.
    while (clickable != null && clickable.config.getOrNull(SemanticsActions.OnClick) == null) clickable = clickable.parent
    checkNotNull(clickable) { "nothing clickable shows $text" }.config[SemanticsActions.OnClick].action!!.invoke()
    // One frame runs so that what the click posts has started before the test goes on.
    idleMain()
}

/**
 * Runs [block] off the main thread while this (the main) thread keeps its looper going, so the
 * callbacks that Android posts to it (service connections, broadcasts) arrive; fails after [seconds].
 */
fun <T> pumping(seconds: Int = 20, block: suspend () -> T): T {
    val result = @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.IO) { block() }
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!result.isCompleted) {
        // The deadline counts from the start. Past it, check throws IllegalStateException with
        // "timed out".
        check(System.currentTimeMillis() < deadline) { "timed out" }
        idleMain()
        Thread.sleep(5)
    }
    // A block that threw rethrows its exception here on the calling thread; getCompleted is
    // reached only on success.
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return result.getCompletionExceptionOrNull()?.let { throw it } ?: result.getCompleted()
}

/** Keeps the main looper going until [condition] holds; fails, naming [what], after ten seconds. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Checks up to 1000 times, about 10 ms apart plus each frame's work, so roughly ten seconds.
    // The condition is checked before each frame, so one already true returns without running the
    // looper.
    repeat(1000) { if (condition()) return; idleMain(); Thread.sleep(10) }
    throw AssertionError("timed out waiting for $what")
}
