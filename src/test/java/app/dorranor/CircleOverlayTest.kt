/*
 * The overlay's jobs, one test each, through CircleOverlay shown over a FrameLayout container in
 * an activity's window, with a MockWebServer as the reply server. Then the rules that the jobs
 * rest on: a stale reply is dropped, and the dark-screen and blank-crop thresholds.
 */
package app.dorranor

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Native graphics mode makes bitmap drawing and JPEG encoding real, which the crop checks need to
 * decode pixels. The 400 x 800 dp screen matches the default size of `shot`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class CircleOverlayTest {
    /**
     * Responses are taken in the order they are queued, one for each request, so each test queues
     * answers in the order its requests will go out.
     */
    private val server = MockWebServer()
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var container: FrameLayout
    /**
     * Counts calls of the overlay's close callback; the tests check that it rises by exactly one
     * for each overlay.
     */
    private var closedCount = 0
    /**
     * The deck answer used throughout. Its labels check how they are shown: "warm" shows as
     * "Warm", "FUNNY" as "Funny", and an empty label as "Reply".
     */
    private val replies = """{"message": "Dinner at 8?", "replies": [
        {"label": "warm", "text": "Sounds great!"}, {"label": "FUNNY", "text": "Only if you bring snacks"},
        {"label": "", "text": "Yes"}]}"""

    @Before fun setUp() {
        server.start()
        // Points Prefs.server at the mock server, so every Api call reaches it. The commit writes
        // at once, before any overlay reads it.
        ctx.getSharedPreferences("dorranor", 0).edit().putString("server", server.url("/").toString()).commit()
        // The container is an activity's content, so the overlay's views in it are laid out and
        // can report isShown.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
    }

    @After fun tearDown() = server.shutdown()

    // ---- helpers ----
    private fun shot(color: Int, w: Int = 400, h: Int = 800) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Runs the looper for 600 ms after show, past the intro, before the test touches anything.
     * With `into` null and a window manager given, the overlay takes its own window instead.
     */
    private fun open(shot: Bitmap, wm: WindowManager? = null, into: FrameLayout? = container): CircleOverlay {
        val o = CircleOverlay(ctx, wm, shot, { closedCount++ }, into)
        o.show(); idle(600)
        return o
    }

    /**
     * Moves the main looper's clock on by `ms` and runs whatever falls due; with 0, it runs only
     * what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Runs the main looper until `cond` holds, as worker threads post their results to it.
     */
    private fun await(cond: () -> Boolean) {
        // Ten seconds of wall-clock time, since the results come from real worker threads and the
        // mock server.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle(); Thread.sleep(10)
        }
        // Once the condition holds, a further second lets the animations started by the result
        // settle.
        idle(1000)
    }

    /**
     * Depth first, with each group listed before its children.
     */
    private fun views(v: View = container): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    /**
     * Needs an exact text match, and isShown needs the view and every ancestor to be visible and
     * attached.
     */
    private fun shown(s: String) = views().any { it is TextView && it.text.toString() == s && it.isShown }
    private fun view(s: String, under: View = container) = views(under).first { it is TextView && it.text.toString() == s } as TextView
    private fun canvas() = views().first { it is CircleCanvas } as CircleCanvas
    /**
     * Found by position: the sheet is the fourth child of the canvas's parent.
     */
    private fun sheet() = canvas().let { (it.parent as ViewGroup).getChildAt(3) }
    private fun card(text: String) = view(text).parent as View
    /** Which reply's dot is the wide one, that is which card is on top. */
    private fun topDot(): Int = views().filter { it.javaClass == View::class.java && it.layoutParams.height == 7 }
        .indexOfFirst { it.layoutParams.width == 18 }

    /**
     * Both the down time and the event time are `t`. Spacing the `t` values across one gesture
     * gives the drag a speed for the fling and drag tests.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, t: Long = SystemClock.uptimeMillis()) {
        val e = MotionEvent.obtain(t, t, action, x, y, 0)
        v.dispatchTouchEvent(e); e.recycle()
    }

    /** A finger loop of radius `r` around (cx, cy) on the canvas. */
    private fun circle(cx: Float, cy: Float, r: Float) {
        val c = canvas()
        // 24 points 15° apart: down at 0°, moves from 15° to 345°, and up at 0° again. The loop's
        // bounds are therefore cx±r by cy±r; for example, (200, 300, 80) gives 120..280 by
        // 220..380.
        touch(c, MotionEvent.ACTION_DOWN, cx + r, cy)
        for (i in 1..23) touch(c, MotionEvent.ACTION_MOVE, cx + r * cos(i * Math.PI / 12).toFloat(), cy + r * sin(i * Math.PI / 12).toFloat())
        touch(c, MotionEvent.ACTION_UP, cx + r, cy)
    }

    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /**
     * The next request that reached the server. The main looper runs meanwhile, since a circle is
     * encoded on a worker thread that hands back to it before anything is sent.
     */
    private fun request(): RecordedRequest {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            server.takeRequest(10, TimeUnit.MILLISECONDS)?.let { return it }
            // Polls in 10 ms slices and fails after ten seconds.
            assertTrue("nothing sent", System.currentTimeMillis() < end)
            idle()
        }
    }
    private fun sent() = JSONObject(request().body.readUtf8())
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Opens over blue, circles around (200, 300) and waits for the deck. It then takes that first
     * request, so the test's next sent() sees its own request.
     */
    private fun openWithReplies(): CircleOverlay {
        answer(replies)
        val o = open(shot(Color.BLUE))
        circle(200f, 300f, 80f)
        await { shown("Sounds great!") }
        sent()
        return o
    }

    // ---- the jobs ----
    @Test fun circlingSendsTheCircledPartAndShowsTheDeck() {
        // The saved mode and language are read when the request is built, and they come back as
        // "tone" and "lang".
        ctx.getSharedPreferences("dorranor", 0).edit().putString("mode", "flirty").putString("lang", "english").commit()
        answer(replies)
        open(shot(Color.BLUE, 1200, 2400))
        // The loop spans x 20..380 and y 220..580 in view pixels, well inside the 400 x 800 view.
        circle(200f, 400f, 180f)
        // Three placeholder cards stand in for the deck while the request is on its way.
        assertEquals(3, views().count { it is Shimmer })

        val body = sent()
        assertEquals("selection", body.getString("kind"))
        assertEquals("flirty", body.getString("tone"))
        assertEquals("english", body.getString("lang"))
        assertEquals("assist", body.getString("source"))
        val image = body.getString("image")
        assertTrue(image.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(image.substringAfter(","), Base64.DEFAULT)
        val jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The loop is 3 x 360 px of the shot across, so the picture is cut down to 1000 px.
        assertTrue(maxOf(jpeg.width, jpeg.height) in 990..1000)
        // The corner of the bounding square lies outside the round loop. The test expects it light
        // there, with red and blue both above 240, not the shot's blue.
        assertTrue(Color.red(jpeg.getPixel(0, 0)) > 240 && Color.blue(jpeg.getPixel(0, 0)) > 240)
        val mid = jpeg.getPixel(jpeg.width / 2, jpeg.height / 2)
        // The centre is inside the loop and keeps the shot's blue. The ranges allow for JPEG loss.
        assertTrue(Color.red(mid) < 30 && Color.blue(mid) > 220)

        await { shown("Sounds great!") }
        assertEquals(0, views().count { it is Shimmer })
        // The deck's heading is the answer's "message" after the ✦ mark.
        assertTrue(shown("✦  Dinner at 8?"))
        assertTrue(shown("Warm") && shown("Funny") && shown("Reply"))
        // The first reply starts on top.
        assertEquals(0, topDot())
    }

    @Test fun aDarkFlatPartIsNotSent() {
        val s = shot(Color.BLUE)
        // The black square is 200 px wide. A loop of radius 60 is only 120 px across and lies
        // wholly inside it, so the crop is flat black.
        Canvas(s).drawRect(100f, 200f, 300f, 400f, Paint().apply { color = Color.BLACK })
        open(s)
        circle(200f, 300f, 60f)
        await { shown("This part of the screen is protected (banking or a private app), so Dorranor can't see it. Circle something else.") }
        // No request at all: the dark crop is turned away on the device.
        assertEquals(0, server.requestCount)
    }

    @Test fun aPrivateScreenTakesTypedText() {
        answer("""{"replies": [{"label": "warm", "text": "I'd love to"}]}""")
        // An all-black screenshot counts as a private screen, so a text box shows instead.
        open(shot(Color.BLACK))
        val input = views().first { it is EditText } as EditText
        assertTrue(input.isShown)
        view("Get replies").performClick()
        // Empty input is refused with a toast and nothing is sent.
        assertEquals("Type what they said first", toast())
        assertEquals(0, server.requestCount)

        input.setText("  are you free tonight?  ")
        view("Get replies").performClick()
        val body = sent()
        // The typed text is trimmed and framed as a chat turn.
        assertEquals("them: are you free tonight?\nme: ", body.getString("text"))
        assertEquals("chat", body.getString("kind"))
        await { shown("I'd love to") }
        // The heading keeps the untrimmed input: ✦ and two spaces, then the text with its own
        // spaces.
        assertTrue(shown("✦    are you free tonight?  "))
    }

    @Test fun theDeckRotatesAndTheDotsFollow() {
        openWithReplies()
        // Each arrow moves the deck one card with an animation, so the looper runs for a second
        // after each.
        view("→").performClick(); idle(1000)
        assertEquals(1, topDot())
        view("←").performClick(); idle(1000)
        assertEquals(0, topDot())

        val top = card("Sounds great!")
        val t = SystemClock.uptimeMillis()
        touch(top, MotionEvent.ACTION_DOWN, 100f, 100f, t)
        touch(top, MotionEvent.ACTION_MOVE, 60f, 100f, t + 50)
        // A left drag of 30% of the card's width within 100 ms throws the top card away and brings
        // the next one up.
        touch(top, MotionEvent.ACTION_UP, 100f - top.width * 0.3f, 100f, t + 100)
        idle(1000)
        assertEquals(1, topDot())
        // A short drag springs back and leaves the order.
        val next = card("Only if you bring snacks")
        // The second card is now on top, so it is the one dragged.
        touch(next, MotionEvent.ACTION_DOWN, 100f, 100f, t)
        touch(next, MotionEvent.ACTION_MOVE, 140f, 100f, t + 50)
        touch(next, MotionEvent.ACTION_UP, 140f, 100f, t + 100)
        idle(1000)
        assertEquals(1, topDot())

        // A card still flying out when the deck is sent again leaves the new deck's order alone.
        answer(replies)
        view("→").performClick()
        // A language chip resends the deck's request.
        view("English").performClick()
        sent()
        await { shown("Sounds great!") }
        assertEquals(0, topDot())
    }

    @Test fun tappingTheTopCardCopiesItAndCloses() {
        openWithReplies()
        answer("""{"ok": true}""")
        val top = card("Sounds great!")
        // A down and an up at the same spot make a tap.
        touch(top, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(top, MotionEvent.ACTION_UP, 100f, 100f)
        // The card's first text view turns into the copied mark.
        assertEquals("Copied ✓", (views(top).first { it is TextView } as TextView).text.toString())
        assertEquals("Sounds great!", ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // The tap also posts to /api/learn with kind "approved", the deck's message and the chosen
        // reply; the {"ok": true} queued above answers it.
        val learn = request()
        assertEquals("/api/learn", learn.path)
        val body = JSONObject(learn.body.readUtf8())
        assertEquals("approved", body.getString("kind"))
        assertEquals("Dinner at 8?", body.getString("msg"))
        assertEquals("Sounds great!", body.getString("reply"))
        // Sending again during the copy's bump clears the deck, and the overlay still closes.
        server.enqueue(MockResponse().setBody(replies).setBodyDelay(2, TimeUnit.SECONDS))
        view("English").performClick()
        idle(1500)
        assertEquals(1, closedCount)
        assertEquals(0, container.childCount)
    }

    @Test fun refreshRewordsOneCardOrSaysWhyNot() {
        openWithReplies()
        val first = card("Sounds great!")
        answer("""{"replies": [{"label": "bold", "text": "Pick me up at 8"}]}""")
        // The ↻ inside the first card rewords only that card.
        view("↻", first).performClick()
        val body = sent()
        // The request asks the server to avoid the card's current text; the rest of "tweak" is not
        // checked here.
        assertTrue(body.getString("tweak").endsWith("Do not reuse the wording of: Sounds great!"))
        assertEquals("selection", body.getString("kind"))
        await { shown("Pick me up at 8") }
        // The new label is capitalised like the others, and the other cards stay as they were.
        assertTrue(shown("Bold") && shown("Only if you bring snacks"))

        // With status 429, the answer's "error" text shows as a toast.
        answer("""{"error": "Slow down a little"}""", 429)
        view("↻", first).performClick()
        await { toast() == "Slow down a little" }
        // An empty "replies" list gives the generic toast and leaves the card unchanged.
        answer("""{"replies": []}""")
        view("↻", first).performClick()
        await { toast() == "Try again" }
        assertTrue(shown("Pick me up at 8"))

        // A refresh answered after the deck was sent again changes none of the new cards.
        server.enqueue(MockResponse().setBody("""{"replies": [{"label": "calm", "text": "Later"}]}""")
            .setBodyDelay(300, TimeUnit.MILLISECONDS))
        answer("""{"replies": [{"label": "new", "text": "Hi"}]}""")
        val stale = view("Pick me up at 8")
        view("↻", first).performClick()
        sent()
        view("English").performClick()
        sent()
        // The old card view showing "Later" marks that the late answer has landed. The shown deck
        // still has "New" and "Hi", and no "Calm".
        await { stale.text == "Later" }
        assertTrue(shown("New") && shown("Hi"))
        assertFalse(shown("Calm"))
    }

    @Test fun aLanguageChipSavesAndResends() {
        // A private screen shows the sheet before anything is sent.
        open(shot(Color.BLACK))
        // The chip saves the language at once and marks the chosen chip with ●. With nothing
        // circled or typed yet, it sends nothing.
        view("Hinglish").performClick()
        assertEquals("hinglish", Prefs.lang(ctx))
        assertTrue(shown("● Hinglish") && shown("Auto"))
        idle(100)
        assertEquals(0, server.requestCount)

        // Two answers: one for the typed request and one for the resend.
        answer(replies); answer(replies)
        (views().first { it is EditText } as EditText).setText("dinner?")
        view("Get replies").performClick()
        val first = sent()
        assertEquals("hinglish", first.getString("lang"))
        await { shown("Sounds great!") }
        view("English").performClick()
        val again = sent()
        assertEquals("english", again.getString("lang"))
        // The resend repeats the first request's text and changes only "lang".
        assertEquals(first.getString("text"), again.getString("text"))
        await { shown("● English") && shown("Sounds great!") }
    }

    @Test fun failuresSayWhatWentWrong() {
        open(shot(Color.BLUE))
        // Each circle takes the next answer in turn, and an error JSON shows its "error" text.
        answer("""{"error": "Too many requests"}""", 429)
        circle(200f, 300f, 80f)
        await { shown("Too many requests") }
        // A body that is not JSON leaves Api's answer null, so the generic message shows.
        answer("<html>oops</html>", 500)
        circle(200f, 300f, 80f)
        await { shown("Couldn't get replies. Circle it again.") }
        // With the server shut down, the connection fails and Api reports -1, which shows the
        // reachability message.
        server.shutdown()
        circle(200f, 300f, 80f)
        await { shown("Can't reach Dorranor. Check your internet.") }
    }

    @Test fun theSheetMovesByDragFlingAndTap() {
        openWithReplies()
        // The grip is the sheet's first child.
        val sheet = sheet(); val grip = (sheet as ViewGroup).getChildAt(0)
        assertEquals(0f, sheet.translationY)
        // With replies shown, the sheet is fully up and the canvas is fully dimmed outside the
        // loop.
        assertEquals(1f, canvas().focus)
        val t = SystemClock.uptimeMillis()
        // A slow drag past half-way settles down.
        touch(grip, MotionEvent.ACTION_DOWN, 200f, 10f, t)
        // 390 px over a whole second is slow, so the position past half-way decides where it
        // settles.
        touch(grip, MotionEvent.ACTION_MOVE, 200f, 400f, t + 1000)
        touch(grip, MotionEvent.ACTION_UP, 200f, 400f, t + 2000)
        idle(1000)
        assertTrue(sheet.translationY > 0f)
        assertEquals(0f, canvas().focus)
        val down = sheet.translationY
        // A tap brings it up.
        touch(grip, MotionEvent.ACTION_DOWN, 200f, 10f, t + 3000)
        touch(grip, MotionEvent.ACTION_UP, 200f, 10f, t + 3050)
        idle(1000)
        assertEquals(0f, sheet.translationY)
        assertEquals(1f, canvas().focus)
        // A short fast throw goes down all the way.
        touch(grip, MotionEvent.ACTION_DOWN, 200f, 10f, t + 4000)
        // 50 px in 20 ms is 2500 px/s: a throw whose speed decides it, though it moves far less
        // than half-way.
        touch(grip, MotionEvent.ACTION_MOVE, 200f, 40f, t + 4010)
        touch(grip, MotionEvent.ACTION_UP, 200f, 60f, t + 4020)
        idle(1000)
        // The throw settles at the same down position as the slow drag.
        assertEquals(down, sheet.translationY)
    }

    @Test fun closingFadesOutAndTellsOnce() {
        open(shot(Color.BLUE))
        view("✕").performClick()
        // Closing waits on a fade: the callback has not run yet at the moment of the click, but it
        // has after 500 ms, and the container is then empty.
        assertEquals(0, closedCount)
        idle(500)
        assertEquals(1, closedCount)
        assertEquals(0, container.childCount)

        val o = open(shot(Color.BLUE))
        val root = container.getChildAt(0)
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle(500)
        // Back key down alone does not close the overlay; the count stays at one.
        assertEquals(1, closedCount)
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // A close followed at once by dispose still reports the close once.
        o.close(); o.dispose(); idle(500)
        assertEquals(2, closedCount)
        assertEquals(0, container.childCount)

        val d = open(shot(Color.BLUE))
        // Dispose removes the views at once. A close after it reports nothing, so the count stays
        // at two.
        d.dispose()
        assertEquals(0, container.childCount)
        d.close(); idle(500)
        assertEquals(2, closedCount)
    }

    @Test fun withoutAContainerTheOverlayIsItsOwnWindow() {
        val wm = ctx.getSystemService(WindowManager::class.java)
        val o = open(shot(Color.BLUE), wm, null)
        // Windows added through the window manager that hold a canvas, read from Robolectric's
        // shadow.
        val windows = { Shadow.extract<ShadowWindowManagerImpl>(wm).views.filter { w -> views(w).any { it is CircleCanvas } } }
        assertEquals(1, windows().size)
        // Nothing goes into the activity's container.
        assertFalse(views().any { it is CircleCanvas })
        o.close(); idle(500)
        // After the fade, the close removes the overlay's window.
        assertTrue(windows().isEmpty())
        assertEquals(1, closedCount)
    }

    // ---- the rules ----
    @Test fun aNewStrokeHidesTheSheetAndDropsTheReplyOnItsWay() {
        openWithReplies()
        // The late answer's headers wait a second, so it is still on its way when the next stroke
        // starts.
        server.enqueue(MockResponse().setBody(replies.replace("Sounds great!", "Too late")).setHeadersDelay(1, TimeUnit.SECONDS))
        circle(200f, 300f, 80f)
        sent()
        // A touch down on the canvas starts a new stroke while that request is still out.
        touch(canvas(), MotionEvent.ACTION_DOWN, 10f, 10f)
        // Sleeping 1.5 s lets the late answer arrive before the checks.
        Thread.sleep(1500); idle(1000)
        assertFalse(shown("Too late"))
        // The sheet is hidden, and the circling hint shows again.
        assertEquals(View.INVISIBLE, sheet().visibility)
        assertTrue(shown("Circle anything to get a reply"))
    }

    @Test fun darknessThresholds() {
        // A screenshot four fifths black is still circled.
        val s = shot(Color.BLUE)
        // Black covers 640 of the 800 rows, four fifths of the shot, yet the text box stays
        // hidden, so this falls below the private-screen threshold.
        Canvas(s).drawRect(0f, 0f, 400f, 640f, Paint().apply { color = Color.BLACK })
        answer(replies)
        open(s)
        assertFalse(views().first { it is EditText }.isShown)
        // A dark part with a little detail in it is sent.
        Canvas(s).drawRect(190f, 290f, 210f, 310f, Paint().apply { color = Color.WHITE })
        circle(200f, 300f, 80f)
        assertTrue(sent().getString("image").startsWith("data:image/jpeg"))
    }
}
