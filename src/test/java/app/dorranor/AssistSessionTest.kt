/*
 * The start: the session that Android opens shows the overlay over the screenshot that it is
 * handed, and the overlay's end is the session's end.
 */
package app.dorranor

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test gets the session from Run.start, which has already shown the session, handed it the
 * screenshot and run the main looper for a second, so the overlay's intro is over before any
 * check.
 */
@RunWith(RobolectricTestRunner::class)
class AssistSessionTest {
    /**
     * Searches the session's own window from its decor view; FIND_VIEWS_WITH_TEXT matches views
     * whose text contains `text`, ignoring case.
     */
    private fun find(session: AssistSession, text: String): List<View> =
        ArrayList<View>().also { session.window.window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test fun theSessionShowsTheOverlayAndEndsWithIt() {
        val session = Run.start(Bitmap.createBitmap(360, 720, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        assertTrue(find(session, "Circle anything to get a reply").single().isShown)
        assertFalse(shadowOf(session).isFinishing)
        find(session, "✕").single().performClick()
        // Closing waits on the overlay's fade, so the looper runs 500 ms before the session is
        // checked as finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(shadowOf(session).isFinishing)
    }

    @Test fun withoutAScreenshotTheSessionEnds() {
        val session = Run.start(null)
        // No ✕ exists, because a null screenshot ends the session before any overlay is made.
        assertEquals(0, find(session, "✕").size)
        assertTrue(shadowOf(session).isFinishing)
    }
}
