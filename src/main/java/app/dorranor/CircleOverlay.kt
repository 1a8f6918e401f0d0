/*
 * Shows a full-screen overlay over a captured screenshot in which the user circles a region, then
 * sends the cropped region or typed text for reply suggestions and shows the replies as a stack of
 * swipeable cards. `show` builds the views and attaches the root to either a given container or
 * the window manager, and it wires the canvas callbacks to `ask`. `ask` encodes the circled shape
 * on a worker thread and passes it to `send`. `send` posts it through `Api.call` and hands the
 * result to `showReplies` or `message`. Every request takes a new `reqId`, and a callback whose id
 * is no longer current is dropped, so only the newest selection updates the sheet. `close` and
 * `dispose` both run at most once, guarded by `closed`.
 */
package app.dorranor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import org.json.JSONObject

// Circle-to-reply overlay: the user circles part of the screenshot, the circled
// region is sent for reply suggestions, and the replies appear as a swipeable
// card deck in a glass sheet that slides up from the bottom.
// If the screenshot is mostly black (a secure screen), the user types what they
// saw instead.
class CircleOverlay(
    private val ctx: Context,
    private val wm: WindowManager?,
    private val shot: Bitmap,
    private val onClosed: () -> Unit,
    private val container: FrameLayout? = null,
) {
    /**
     * Bound to the main looper so the encoding thread in `ask` can post its result back to the UI,
     * and so the delayed UI steps run there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val density = ctx.resources.displayMetrics.density
    /**
     * Converts dp to whole pixels by truncating, so at density 2.75 dp(10) gives 27.
     */
    private fun dp(x: Int) = (x * density).toInt()
    private fun dpf(x: Float) = x * density
    /**
     * The system touch slop in pixels. Finger travel below it counts as a tap, both on the grip
     * and on the cards.
     */
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop

    private val root = FrameLayout(ctx)
    private val canvas = CircleCanvas(ctx, shot)
    private val hint = LinearLayout(ctx)
    private val hintText = TextView(ctx)
    private val closeBtn = TextView(ctx)
    private val sheet = LinearLayout(ctx)
    private val grip = LinearLayout(ctx)
    private val langRow = LinearLayout(ctx)
    private val quote = TextView(ctx)
    private val deck = FrameLayout(ctx)
    private val dots = LinearLayout(ctx)
    private val controls = LinearLayout(ctx)
    private val input = EditText(ctx)
    private val typeBox = LinearLayout(ctx)

    /**
     * True from the moment `showSheet` starts until `hideSheet`. It stops a second slide-in, and
     * it tells the pending hide-end action not to set the sheet invisible again.
     */
    private var sheetShown = false
    /**
     * Set once by `privateMode`. After that, `showReplies` quotes the typed input instead of the
     * circled-part label.
     */
    private var privateScreen = false
    /**
     * Generation counter. `ask`, `send`, the canvas start callback, `close` and `dispose` all
     * raise it, and async results compare it with the id they captured to detect that they are
     * stale.
     */
    private var reqId = 0
    /**
     * The last body given to `send`. The language row resends a copy of it with a new lang, and
     * `refresh` sends a copy with a tweak added.
     */
    private var lastBody: JSONObject? = null
    /**
     * The "message" string from the last reply payload. `copy` reports it, cut to 200 chars, to
     * the learn endpoint together with the copied reply.
     */
    private var said = ""

    /**
     * `cards`, `texts` and `labels` are parallel lists, filled together by `makeCard` and indexed
     * by card number.
     */
    private val cards = mutableListOf<LinearLayout>()
    private val texts = mutableListOf<TextView>()
    private val labels = mutableListOf<TextView>()
    /**
     * A permutation of card indices. order[0] is the card on top of the deck, and `next`/`prev`
     * rotate it.
     */
    private val order = mutableListOf<Int>()
    /**
     * Navigation bar height in px. The resource value is read first, then replaced by the real
     * bottom system-bar inset once one arrives.
     */
    private var navH = 0

    private fun sysDimen(name: String): Int {
        // Looks up a framework dimension by name and returns 0 when the resource id is not found,
        // so callers must allow for 0.
        val id = ctx.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) ctx.resources.getDimensionPixelSize(id) else 0
    }

    // ---- glass primitive ----
    private fun glass(alpha: Int, radius: Float, stroke: Int = 0xDC): GradientDrawable =
        GradientDrawable().apply {
            // A translucent white fill with a 1dp white border, whose alpha is set by `stroke`
            // (0xDC by default), used as the shared frosted-card look.
            setColor(Color.argb(alpha, 255, 255, 255))
            cornerRadius = radius
            setStroke(dp(1), Color.argb(stroke, 255, 255, 255))
        }

    fun show() {
        // The canvas goes in first so that the hint, the close button and the sheet, added later,
        // draw above it.
        root.addView(canvas, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.clipChildren = false

        // Falls back to 24dp when the status bar dimension is missing or smaller. The insets
        // listener below replaces it with the real inset when there is one.
        val statusH = maxOf(sysDimen("status_bar_height"), dp(24))
        navH = sysDimen("navigation_bar_height")

        // top hint pill
        hint.orientation = LinearLayout.HORIZONTAL
        hint.gravity = Gravity.CENTER_VERTICAL
        hint.setPadding(dp(16), dp(10), dp(18), dp(10))
        hint.background = glass(0xCD, dpf(24f))
        hint.elevation = dpf(4f)
        hint.addView(TextView(ctx).apply { text = "✦"; setTextColor(DEEP_PINK); textSize = 15f })
        hintText.text = "Circle anything to get a reply"
        hintText.setTextColor(SLATE); hintText.textSize = 14f
        hintText.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        hintText.setPadding(dp(8), 0, 0, 0)
        hint.addView(hintText)
        root.addView(hint, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = statusH + dp(12) })

        // close x
        closeBtn.text = "✕"; closeBtn.gravity = Gravity.CENTER; closeBtn.textSize = 15f
        closeBtn.setTextColor(SLATE)
        closeBtn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(Color.argb(0xCD, 255, 255, 255))
            setStroke(dp(1), Color.argb(0xDC, 255, 255, 255))
        }
        closeBtn.elevation = dpf(4f)
        closeBtn.setOnClickListener { close() }
        root.addView(closeBtn, FrameLayout.LayoutParams(dp(42), dp(42), Gravity.TOP or Gravity.END).apply {
            topMargin = statusH + dp(10); rightMargin = dp(16)
        })

        // The sheet is built and laid out from the start but kept INVISIBLE, not GONE, so it
        // already has a measured height when `showSheet` reads `sheet.height`.
        buildSheet()
        root.addView(sheet, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        sheet.visibility = View.INVISIBLE

        // keep the hint and close button below the status bar, and the sheet clear of
        // the gesture bar and the keyboard. We draw edge to edge, so the bottom edge is
        // ours to pad for the IME too.
        root.setOnApplyWindowInsetsListener { _, ins ->
            val bars = ins.getInsets(WindowInsets.Type.systemBars())
            // A top margin is only changed when the system reports a top inset. Otherwise the
            // statusH estimate stays.
            if (bars.top > 0) {
                (hint.layoutParams as FrameLayout.LayoutParams).topMargin = bars.top + dp(12)
                (closeBtn.layoutParams as FrameLayout.LayoutParams).topMargin = bars.top + dp(10)
            }
            // The bottom padding is the larger of the nav bar and keyboard insets. For example,
            // navH 72 and an IME inset of 900 give 16dp + 900, which lifts the type box above the
            // keyboard.
            val bottom = ins.getInsets(WindowInsets.Type.ime()).bottom
            // Keeps navH in step with the real inset, because `maxDown` subtracts navH as well.
            if (bars.bottom > 0) navH = bars.bottom
            sheet.setPadding(dp(20), dp(10), dp(20), dp(16) + maxOf(navH, bottom))
            hint.requestLayout()
            // Returns the insets unconsumed, so the child views still receive them.
            ins
        }

        // A new stroke hides any open sheet and raises reqId, so a reply still in flight for the
        // previous circle is discarded on arrival.
        canvas.onStart = {
            if (sheetShown) hideSheet()
            hintText.text = "Circle anything to get a reply"
            reqId++
        }
        // Receives the bounding rect and the freeform path of the finished circle, both in canvas
        // view coordinates.
        canvas.onSelected = { r, p ->
            hintText.text = "Draw again to pick something else"
            ask(r, p)
        }

        // Root must be focusable in touch mode to get key events. The back key closes the overlay
        // on release, not on press.
        root.isFocusableInTouchMode = true
        root.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { close(); true } else false
        }

        // Used only when there is no container. The overlay window fills the screen, ignores the
        // screen limits, and with fitInsetsTypes = 0 gets no automatic inset padding, because the
        // insets listener above handles insets.
        val params = WindowManager.LayoutParams(
            MATCH_PARENT, MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT
        ).apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            fitInsetsTypes = 0
            gravity = Gravity.TOP or Gravity.START
        }

        try {
            // With a container the overlay is a child view. Otherwise it is its own window through
            // `wm`. A null `wm` with no container adds nothing, yet the steps below still run.
            if (container != null) container.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            else wm?.addView(root, params)
            root.requestFocus()
            canvas.playIntro()
            // Samples the screenshot once. A near-black capture switches to typed input 250 ms
            // after the overlay appears.
            if (mostlyBlack(shot)) handler.postDelayed({ privateMode() }, 250)

            // Fades and drops in the hint and close button in turn: the hint starts at 120 ms and
            // the close button at 180 ms.
            listOf(hint, closeBtn).forEachIndexed { i, v ->
                v.alpha = 0f; v.translationY = -dpf(14f)
                v.animate().alpha(1f).translationY(0f).setStartDelay(120L + i * 60).setDuration(340)
                    .setInterpolator(DecelerateInterpolator(2f)).start()
            }
        } catch (e: Exception) { closed = true; onClosed() }
    }

    /**
     * Shared guard for `close`, `dispose` and the failure path in `show`, so removal and
     * `onClosed` happen at most once.
     */
    private var closed = false
    fun close() {
        if (closed) return
        // reqId is raised before the fade, so a network result that arrives during the 200 ms
        // fade-out no longer updates the views.
        closed = true
        reqId++
        root.animate().alpha(0f).setDuration(200).withEndAction {
            try {
                // Removal errors, such as a view that is already detached, are swallowed so that
                // `onClosed` still runs.
                if (container != null) container.removeView(root) else wm?.removeView(root)
            } catch (_: Exception) {}
            onClosed()
        }.start()
    }
    /**
     * Removes the overlay at once, with no fade. Unlike `close`, it does not call `onClosed`.
     */
    fun dispose() {
        if (closed) return
        closed = true; reqId++
        try {
            if (container != null) container.removeView(root) else wm?.removeView(root)
        } catch (_: Exception) {}
    }

    // ---- the glass reply sheet ----
    private fun buildSheet() {
        sheet.orientation = LinearLayout.VERTICAL
        sheet.isClickable = true
        sheet.clipChildren = false; sheet.clipToPadding = false
        sheet.elevation = dpf(20f)
        // Starts from the resource nav height. The insets listener later rewrites this padding
        // with the real inset and the keyboard height.
        sheet.setPadding(dp(20), dp(10), dp(20), dp(16) + navH)
        sheet.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(0xD7, 255, 255, 255), Color.argb(0xEB, 252, 234, 242))
        ).apply {
            // Only the two top corners are rounded (radii come in x,y pairs per corner), so the
            // sheet meets the bottom edge square.
            cornerRadii = floatArrayOf(dpf(36f), dpf(36f), dpf(36f), dpf(36f), 0f, 0f, 0f, 0f)
            setStroke(dp(1), Color.argb(0xC8, 255, 255, 255))
        }

        // grip + lang row (the drag zone)
        grip.orientation = LinearLayout.VERTICAL
        val pill = View(ctx).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(0x8C, 122, 128, 145)); cornerRadius = dpf(3f)
            }
        }
        grip.addView(pill, LinearLayout.LayoutParams(dp(38), dp(5)).apply {
            gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(16)
        })
        val titleRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        titleRow.addView(TextView(ctx).apply {
            // "Pick your" muted, "line" in slate
            val s = SpannableStringBuilder("Pick your ")
            val split = s.length
            s.append("line")
            // Colours "Pick your " in the muted shade and "line" in the full slate, splitting at
            // the length before the append.
            s.setSpan(ForegroundColorSpan(SLATE_MUTE), 0, split, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.setSpan(ForegroundColorSpan(SLATE), split, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = s; textSize = 24f
            typeface = Typeface.create("sans-serif", Typeface.BOLD); letterSpacing = -0.02f
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        titleRow.addView(TextView(ctx).apply { text = "drag ↕"; textSize = 11.5f; setTextColor(SLATE_MUTE) })
        grip.addView(titleRow)

        langRow.orientation = LinearLayout.HORIZONTAL
        paintLang()
        grip.addView(langRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
        sheet.addView(grip)
        // Only the grip (pill, title and language row) reacts to drags, so the cards below keep
        // their own swipe handling.
        attachDrag()

        quote.textSize = 13f; quote.setTextColor(SLATE_MUTE)
        quote.maxLines = 2; quote.ellipsize = TextUtils.TruncateAt.END
        quote.setLineSpacing(0f, 1.1f)
        sheet.addView(quote, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })

        // type-the-prompt box (secure screens)
        typeBox.orientation = LinearLayout.VERTICAL
        input.hint = "What did they say? Their message or prompt"
        input.setTextColor(SLATE); input.setHintTextColor(SLATE_MUTE); input.textSize = 16f
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        input.minLines = 2; input.maxLines = 4; input.gravity = Gravity.TOP
        input.imeOptions = EditorInfo.IME_ACTION_DONE
        input.setPadding(dp(16), dp(14), dp(16), dp(14))
        input.background = glass(0xEB, dpf(22f), 0xFF)
        typeBox.addView(input, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        typeBox.addView(TextView(ctx).apply {
            text = "Get replies"; gravity = Gravity.CENTER; textSize = 16f; setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(DEEP_PINK, PINK)).apply { cornerRadius = dpf(26f) }
            setOnClickListener { submitTyped() }; press(this)
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })
        // The type box stays hidden until `privateMode` shows it for a screen that captured black.
        typeBox.visibility = View.GONE
        sheet.addView(typeBox, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })

        // deck
        deck.clipChildren = false; deck.clipToPadding = false
        // The deck has a fixed 212dp height. The clipping is off so the raised, scaled back cards
        // can draw above its top edge.
        sheet.addView(deck, LinearLayout.LayoutParams(MATCH_PARENT, dp(212)).apply { topMargin = dp(34) })

        // dots
        dots.orientation = LinearLayout.HORIZONTAL; dots.gravity = Gravity.CENTER
        sheet.addView(dots, LinearLayout.LayoutParams(MATCH_PARENT, dp(8)).apply { topMargin = dp(14) })

        // controls
        controls.orientation = LinearLayout.HORIZONTAL; controls.gravity = Gravity.CENTER
        controls.addView(roundButton("←") { prev() }, LinearLayout.LayoutParams(dp(54), dp(54)))
        controls.addView(TextView(ctx).apply {
            text = "Copy reply"; gravity = Gravity.CENTER; textSize = 16f; setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(DEEP_PINK, PINK)).apply { cornerRadius = dpf(28f) }
            elevation = dpf(4f); setPadding(dp(30), 0, dp(30), 0)
            // Copies whichever card is on top at the moment. It does nothing before replies exist,
            // because `loading` and `message` clear `order`.
            setOnClickListener { if (order.isNotEmpty()) copy(order[0]) }
            press(this)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(54)).apply { leftMargin = dp(14); rightMargin = dp(14) })
        controls.addView(roundButton("→") { next(1) }, LinearLayout.LayoutParams(dp(54), dp(54)))
        sheet.addView(controls, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) })
    }

    private fun roundButton(s: String, onClick: () -> Unit): TextView =
        TextView(ctx).apply {
            text = s; gravity = Gravity.CENTER; textSize = 20f; setTextColor(SLATE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(0xEB, 255, 255, 255)); setStroke(dp(1), Color.argb(0xFF, 240, 230, 236))
            }
            elevation = dpf(3f); setOnClickListener { onClick() }; press(this)
        }

    private fun press(v: View) {
        // Gives a shrink-and-spring press feedback. Returning false leaves the event unconsumed,
        // so the view's click listener still fires.
        v.setOnTouchListener { t, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> t.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    t.animate().scaleX(1f).scaleY(1f).setInterpolator(OvershootInterpolator(3f)).setDuration(240).start()
            }
            false
        }
    }

    // ---- language row ----
    private fun paintLang() {
        // Rebuilds all three chips from the saved preference, so after a tap the new choice shows
        // the dot and the highlight.
        langRow.removeAllViews()
        val cur = Prefs.lang(ctx)
        listOf("Auto" to "auto", "English" to "english", "Hinglish" to "hinglish").forEach { (name, value) ->
            val on = value == cur
            val v = TextView(ctx).apply {
                text = if (on) "● $name" else name; textSize = 13f
                typeface = Typeface.create("sans-serif-medium", if (on) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(if (on) DEEP_PINK else SLATE)
                setPadding(dp(14), dp(8), dp(14), dp(8))
                background = if (on) glass(0xFF, dpf(18f), 0xFF).apply { setStroke(dp(1), Color.argb(0xFF, 0xF6, 0xD6, 0xE4)) }
                             else glass(0x78, dpf(18f), 0xC8)
                setOnClickListener {
                    // Tapping the active chip does nothing. Tapping another one saves it and, if a
                    // request was already sent, resends a copy of that body with the new lang.
                    if (!on) {
                        Prefs.setLang(ctx, value); paintLang()
                        lastBody?.let { send(JSONObject(it.toString()).put("lang", value)) }
                    }
                }
            }
            langRow.addView(v, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) })
        }
    }

    // ---- drag handle: 1:1 follow, velocity snap ----
    private fun maxDown(): Float =
        (sheet.height - grip.height - dp(26) - navH).coerceAtLeast(0).toFloat()

    private fun attachDrag() {
        var startRaw = 0f; var startOff = 0f
        var vt: VelocityTracker? = null
        grip.setOnTouchListener { _, e ->
            val ev = MotionEvent.obtain(e); ev.setLocation(e.rawX, e.rawY)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startRaw = e.rawY; startOff = sheet.translationY
                    // Cancels a running snap so the sheet follows the finger from where it is now.
                    sheet.animate().cancel()
                    vt = VelocityTracker.obtain(); vt!!.addMovement(ev)
                }
                MotionEvent.ACTION_MOVE -> {
                    vt?.addMovement(ev)
                    // Follows the finger one to one from the offset at touch-down, held between
                    // fully open (0) and `maxDown`.
                    sheet.translationY = (startOff + (e.rawY - startRaw)).coerceIn(0f, maxDown())
                    sheetMoved()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Velocity is in px per second. The tracker is recycled and cleared on every
                    // gesture end.
                    vt?.addMovement(ev); vt?.computeCurrentVelocity(1000)
                    val vy = vt?.yVelocity ?: 0f; vt?.recycle(); vt = null
                    val moved = abs(e.rawY - startRaw)
                    // Under slop, a tap toggles: a sheet less than half-way down goes down,
                    // otherwise it goes up. A fling faster than 900 px/s goes the way it was
                    // thrown. A slow drag settles to the nearer end, so 300 out of maxDown 510
                    // goes down.
                    val down: Boolean = if (moved < slop) sheet.translationY < maxDown() / 2
                        else if (abs(vy) > 900) vy > 0 else sheet.translationY > maxDown() / 2
                    snap(down)
                }
            }
            // The copied event is always recycled, and the listener always consumes the touch.
            ev.recycle(); true
        }
    }

    private fun snap(down: Boolean) {
        val target = if (down) maxDown() else 0f
        sheet.animate().translationY(target).setDuration(320)
            .setInterpolator(DecelerateInterpolator(2.2f))
            .setUpdateListener { sheetMoved() }.withEndAction {
                // The update listener is cleared at the end, because later `animate()` calls reuse
                // the same animator and would keep calling `sheetMoved`.
                sheet.animate().setUpdateListener(null)
            }.start()
    }

    // the sheet's Y position drives the canvas focus
    private fun sheetMoved() {
        val md = maxDown()
        // Maps the sheet position to canvas focus: fully open gives 1 and fully down gives 0. For
        // example, translationY 255 with maxDown 510 gives 0.5. When maxDown is 0, focus is 1.
        canvas.focus = if (md > 0f) (1f - sheet.translationY / md) else 1f
    }

    private fun showSheet() {
        if (sheetShown) return
        sheetShown = true
        sheet.visibility = View.VISIBLE
        // Posted so the slide starts after the now VISIBLE sheet has been laid out and
        // `sheet.height` is real. It starts 40dp below its own height, fully off screen.
        sheet.post {
            sheet.translationY = sheet.height + dpf(40f)
            sheet.animate().translationY(0f).setDuration(460).setInterpolator(DecelerateInterpolator(2.4f))
                .setUpdateListener {
                    val md = sheet.height + dpf(40f)
                    // Focus rises from 0 to 1 as the sheet travels up its height plus 40dp. The
                    // end action sets exactly 1, and removes the listener before other animations
                    // reuse the animator.
                    canvas.focus = (1f - sheet.translationY / md).coerceIn(0f, 1f)
                }.withEndAction {
                    sheet.animate().setUpdateListener(null)
                    canvas.focus = 1f
                }.start()
        }
    }

    private fun hideSheet() {
        sheetShown = false
        canvas.focus = 0f
        // Clears any listener left from showSheet first, so the hide does not push focus back up
        // while the sheet falls.
        sheet.animate().setUpdateListener(null)
        sheet.animate().translationY(sheet.height + dpf(40f)).setDuration(240).setInterpolator(DecelerateInterpolator())
            .withEndAction { if (!sheetShown) sheet.visibility = View.INVISIBLE }.start()
    }

    private fun privateMode() {
        // Returns early when the overlay closed within the 250 ms delay before this runs.
        if (closed) return
        privateScreen = true
        // Locks the canvas so it takes no more circles. Typed text replaces circling for the rest
        // of the session.
        canvas.locked = true
        hint.visibility = View.GONE
        quote.text = "✦  This app keeps its screen private, so Dorranor can't see it. Type or paste what they said, or their prompt:"
        quote.maxLines = 4
        typeBox.visibility = View.VISIBLE
        deck.visibility = View.GONE; dots.visibility = View.GONE; controls.visibility = View.GONE
        showSheet()
        // Focus and the keyboard are requested 420 ms after the sheet starts its 460 ms slide-in.
        handler.postDelayed({
            input.requestFocus()
            val imm = ctx.getSystemService(InputMethodManager::class.java)
            imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 420)
    }

    private fun submitTyped() {
        val t = input.text.toString().trim()
        // Trims the text first, so blank input only shows a toast and sends nothing.
        if (t.isEmpty()) { Toast.makeText(ctx, "Type what they said first", Toast.LENGTH_SHORT).show(); return }
        val imm = ctx.getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(input.windowToken, 0)
        // The deck, dots and controls hidden by privateMode come back here so the loading
        // placeholders and replies can show.
        deck.visibility = View.VISIBLE; dots.visibility = View.VISIBLE; controls.visibility = View.VISIBLE
        // The typed text is framed as a two-line chat, "them: <text>" and an empty "me: ", with
        // the saved tone and language.
        val body = JSONObject().put("text", "them: $t\nme: ").put("kind", "chat").put("mode", "compose")
            .put("source", "assist").put("tone", if (Prefs.mode(ctx) == "flirty") "flirty" else "normal")
            .put("lang", Prefs.lang(ctx))
        send(body)
    }

    // ---- secure-screen check + sending ----
    private fun mostlyBlack(b: Bitmap): Boolean {
        // Samples about 30 columns by 60 rows. A 1080x2400 shot gives steps of 36 and 40, so 1800
        // pixels, and it counts as black only if over 1620 of them have weighted luma below 16.
        val stepX = maxOf(1, b.width / 30); val stepY = maxOf(1, b.height / 60)
        var dark = 0; var total = 0
        for (y in 0 until b.height step stepY) {
            for (x in 0 until b.width step stepX) {
                val p = b.getPixel(x, y)
                // Uses the 0.3/0.59/0.11 luma weights on the 0–255 channels. Pure black scores 0
                // and pure white 255.
                if (0.3 * Color.red(p) + 0.59 * Color.green(p) + 0.11 * Color.blue(p) < 16) dark++
                total++
            }
        }
        return total > 0 && dark.toFloat() / total > 0.9f
    }

    private fun loading() {
        // Clears every card list and the order, so the copy button and the swipe handlers find no
        // top card while loading.
        deck.removeAllViews(); cards.clear(); texts.clear(); labels.clear(); order.clear()
        dots.removeAllViews()
        quote.text = "✦  Reading only what you circled…"
        // Three shimmer placeholders stacked like the deck. i = 0 is added last so it lies on top,
        // with full size and opacity. i = 2 is 88% scale, 44dp higher and half transparent. The
        // delays of 0, 140 and 280 ms stagger them.
        for (i in 2 downTo 0) {
            val sh = Shimmer(ctx, dpf(30f), i * 140L)
            deck.addView(sh, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            sh.scaleX = 1f - 0.06f * i; sh.scaleY = sh.scaleX
            sh.translationY = -dpf(22f) * i; sh.alpha = 1f - 0.25f * i
        }
        // The controls are dimmed to 0.4 while there are no cards. `showReplies` brings them back
        // to full opacity.
        controls.alpha = 0.4f; showSheet()
    }

    /**
     * Replaces the deck with a single centred text box for errors and notices, and clears the
     * quote and the card state.
     */
    private fun message(t: String) {
        deck.removeAllViews(); cards.clear(); texts.clear(); labels.clear(); order.clear()
        dots.removeAllViews(); quote.text = ""
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = glass(0xEB, dpf(30f)); elevation = dpf(6f); setPadding(dp(22), dp(20), dp(22), dp(20))
            addView(TextView(ctx).apply {
                text = t; textSize = 16f; setTextColor(SLATE); setLineSpacing(0f, 1.15f); gravity = Gravity.CENTER
            })
        }
        deck.addView(box, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        controls.alpha = 0.4f; showSheet()
    }

    private fun showReplies(j: JSONObject) {
        deck.removeAllViews(); cards.clear(); texts.clear(); labels.clear(); order.clear()
        said = j.optString("message")
        quote.maxLines = 2
        // The quote prefers the server's message, cut to 140 chars. Without one it says the
        // circled part, or repeats the typed input on a private screen.
        quote.text = if (said.isNotBlank()) "✦  " + said.take(140)
            else if (!privateScreen) "✦  Your circled part"
            else "✦  " + input.text.toString().take(140)
        // With no replies array it returns after clearing, leaving an empty deck.
        val arr = j.optJSONArray("replies") ?: return
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            makeCard(i, r.optString("label"), r.optString("text"))
            // Each built card is appended to `order`, so the first reply starts on top.
            order.add(cards.size - 1)
        }
        // Added in reverse so card 0 is added last and drawn above the rest.
        cards.reversed().forEach { deck.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        // initial state, then animate in
        cards.forEachIndexed { i, c ->
            c.alpha = 0f; c.translationY = dpf(60f); c.rotation = if (i % 2 == 0) -4f else 4f
        }
        layoutDeck(animate = true, stagger = true)
        controls.animate().alpha(1f).setDuration(240).start()
        showSheet()
    }

    private fun makeCard(i: Int, label: String, text: String) {
        val c = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(18), dp(16), dp(16))
            background = glass(0xF2, dpf(30f), 0xFF); elevation = dpf(8f)
        }
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val chip = TextView(ctx).apply {
            setText(nice(label)); textSize = 12.5f; setTextColor(DEEP_PINK)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setPadding(dp(12), dp(5), dp(12), dp(5))
            background = GradientDrawable().apply { setColor(Color.argb(0xFF, 253, 232, 241)); cornerRadius = dpf(14f) }
        }
        head.addView(chip, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        head.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
        val refreshBtn = TextView(ctx).apply {
            setText("↻"); gravity = Gravity.CENTER; textSize = 16f; setTextColor(SLATE)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(0xFF, 247, 241, 245)) }
            setOnClickListener { refresh(i) }
        }
        head.addView(refreshBtn, LinearLayout.LayoutParams(dp(34), dp(34)))
        c.addView(head)
        val body = TextView(ctx).apply {
            setText(text); setTextColor(SLATE)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setLineSpacing(0f, 1.15f)
            // The font shrinks with length: up to 60 chars gives 22sp, 61–110 gives 19sp, and
            // longer gives 17sp.
            textSize = if (text.length <= 60) 22f else if (text.length <= 110) 19f else 17f
            setPadding(0, dp(14), dp(6), 0)
        }
        // The body takes all leftover height (weight 1 with 0 height), which keeps the hint line
        // at the card's bottom.
        c.addView(body, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        c.addView(TextView(ctx).apply { setText("Tap to copy · swipe for more"); textSize = 11.5f; setTextColor(SLATE_MUTE) })

        // The refresh button and the swipe handler capture `i`, the reply's position in the server
        // array.
        attachSwipe(c, i)
        cards.add(c); texts.add(body); labels.add(chip)
    }

    // ---- card swipe: follows the finger, a tap copies ----
    private fun attachSwipe(c: View, idx: Int) {
        var downX = 0f; var downY = 0f; var dragged = false
        c.setOnTouchListener { v, e ->
            if (order.isEmpty() || order[0] != idx) return@setOnTouchListener false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; dragged = false
                    // Cancels any running animation on the card and gives press feedback before
                    // tracking starts.
                    v.animate().cancel(); v.animate().scaleX(0.98f).scaleY(0.98f).setDuration(90).start() }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downX
                    // Once travel in either axis passes slop, the gesture counts as a drag and can
                    // no longer count as a tap.
                    if (abs(dx) > slop || abs(e.rawY - downY) > slop) dragged = true
                    v.translationX = dx
                    // Tilt follows the offset: 240px to the right gives 10 degrees.
                    v.rotation = dx / 24f
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val dx = e.rawX - downX
                    // A release without movement copies the card. A CANCEL is never treated as a
                    // tap.
                    if (!dragged && e.actionMasked == MotionEvent.ACTION_UP) {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                        copy(idx)
                    } else if (abs(dx) > v.width * 0.26f) next(if (dx > 0) 1 else -1)
                    else v.animate().translationX(0f).rotation(0f).scaleX(1f).scaleY(1f)
                        .setInterpolator(OvershootInterpolator(1.4f)).setDuration(320).start()
                }
            }
            true
        }
    }

    private fun layoutDeck(animate: Boolean, stagger: Boolean = false) {
        // Brought to front from the back of `order` to the front, so order[0] ends up above all
        // the others in child order.
        for (i in order.indices.reversed()) cards[order[i]].bringToFront()
        order.forEachIndexed { pos, idx ->
            val c = cards[idx]
            // Deck pose per position: position 0 is full size at y 0 with alpha 1, position 1 is
            // 0.94 scale, 22dp up and alpha 0.76, position 2 is 0.88, 44dp up and 0.52, and
            // position 3 onward is invisible.
            val s = 1f - 0.06f * pos
            val y = -dpf(22f) * pos
            val alpha = if (pos <= 2) 1f - 0.24f * pos else 0f
            // Elevation also falls with depth, so the top card casts the strongest shadow.
            c.translationZ = dpf((order.size - pos).toFloat())
            if (animate) {
                c.animate().scaleX(s).scaleY(s).translationX(0f).translationY(y).rotation(0f).alpha(alpha)
                    .setStartDelay(if (stagger) 90L * (order.size - 1 - pos) else 0)
                    .setDuration(if (stagger) 460 else 320)
                    .setInterpolator(if (stagger) OvershootInterpolator(0.9f) else DecelerateInterpolator(2f)).start()
            } else { c.scaleX = s; c.scaleY = s; c.translationY = y; c.alpha = alpha }
        }
        paintDots()
    }

    private fun next(dir: Int) {
        // With fewer than two cards there is nothing to rotate, so swipes and arrows do nothing.
        if (order.size < 2) return
        val c = cards[order[0]]
        c.animate().translationX(dir * c.width * 1.25f).rotation(dir * 16f).alpha(0f).setDuration(220)
            .setInterpolator(DecelerateInterpolator()).withEndAction {
                // After the fly-out, the top index moves to the back, so [0,1,2] becomes [1,2,0].
                // Its offset is reset so it can return into the stack from where the fly-out left
                // it. A deck rebuilt during the fly-out no longer holds the card and keeps its order.
                if (c !in cards) return@withEndAction
                order.add(order.removeAt(0)); c.translationX = 0f; c.rotation = 0f; layoutDeck(true)
            }.start()
    }
    private fun prev() {
        if (order.size < 2) return
        // Brings the back card to the top, so [0,1,2] becomes [2,0,1]. It is placed off the left
        // edge, hidden, and `layoutDeck` animates it in.
        order.add(0, order.removeAt(order.size - 1))
        val c = cards[order[0]]
        c.translationX = -c.width * 1.2f; c.rotation = -14f; c.alpha = 0f; layoutDeck(true)
    }

    private fun paintDots() {
        dots.removeAllViews()
        // Draws one dot per card in index order. The card on top gets an 18dp pink pill and the
        // others get 7dp grey dots.
        val cur = order.firstOrNull() ?: return
        for (i in cards.indices) {
            dots.addView(View(ctx).apply {
                background = GradientDrawable().apply {
                    setColor(if (i == cur) DEEP_PINK else Color.argb(0x5A, 122, 128, 145)); cornerRadius = dpf(4f)
                }
            }, LinearLayout.LayoutParams(dp(if (i == cur) 18 else 7), dp(7)).apply { leftMargin = dp(3); rightMargin = dp(3) })
        }
    }

    private fun refresh(i: Int) {
        // Does nothing before a first request has been sent.
        val body = lastBody ?: return
        val old = texts[i]; val chip = labels[i]; old.animate().alpha(0.25f).setDuration(160).start()
        // Copies the last body so the tweak goes only into this request and `lastBody` stays
        // unchanged for later resends.
        val b = JSONObject(body.toString())
            .put("tweak", "Write 3 NEW replies with a different angle. Do not reuse the wording of: ${old.text}")
        Api.call(ctx, "POST", "/api/suggest", b) { code, j ->
            val first = j?.optJSONArray("replies")?.optJSONObject(0)
            if (code == 200 && first != null) {
                // `old` and `chip` are the views that `makeCard` created for this card, taken at the
                // tap, so only this card's text and chip change, even after the deck was rebuilt.
                val t = first.optString("text"); old.text = t; chip.text = nice(first.optString("label"))
                old.textSize = if (t.length <= 60) 22f else if (t.length <= 110) 19f else 17f
            } else Toast.makeText(ctx, j?.optString("error")?.ifBlank { null } ?: "Try again", Toast.LENGTH_SHORT).show()
            old.animate().alpha(1f).setDuration(220).start()
        }
    }

    private fun copy(i: Int) {
        val t = texts[i].text.toString()
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        // Writes to the clipboard first, then reports the chosen reply and the quoted message to
        // the learn endpoint and ignores its result.
        cm?.setPrimaryClip(ClipData.newPlainText("Dorranor reply", t))
        Api.call(ctx, "POST", "/api/learn",
            JSONObject().put("kind", "approved").put("msg", said.take(200)).put("reply", t)) { _, _ -> }
        labels[i].text = "Copied ✓"
        (cards[i].background as? GradientDrawable)?.setStroke(dp(2), PINK)
        Toast.makeText(ctx, "Copied. Long-press the message box and tap Paste.", Toast.LENGTH_LONG).show()
        val c = cards[i]
        c.animate().scaleX(1.03f).scaleY(1.03f).setDuration(140).withEndAction {
            c.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
            // After the bump animation the overlay closes 420 ms later, once the copy has been
            // acknowledged.
            handler.postDelayed({ close() }, 420)
        }.start()
    }

    private fun nice(label: String): String =
        label.trim().lowercase().let { if (it.isEmpty()) "Reply" else it[0].uppercase() + it.substring(1) }

    private fun ask(r: RectF, shape: Path) {
        // Captures a new id before the worker thread starts. The result is dropped if another
        // circle, resend or close raises reqId first.
        val id = ++reqId
        loading()
        // The view size, at least 1, gives the scale from canvas coordinates to screenshot pixels
        // and avoids a division by zero.
        val dw = canvas.width.toFloat().coerceAtLeast(1f); val dh = canvas.height.toFloat().coerceAtLeast(1f)
        Thread {
            val b64 = encode(r, shape, dw, dh)
            handler.post {
                // Runs on the main thread. Stale or closed requests end here, before `send` raises
                // reqId again.
                if (id != reqId || closed) return@post
                if (b64 == null) {
                    // A null encoding means the crop looked blank, so the user is asked to circle
                    // another part.
                    message("This part of the screen is protected (banking or a private app), so Dorranor can't see it. Circle something else.")
                    return@post
                }
                send(JSONObject().put("text", "").put("image", "data:image/jpeg;base64,$b64")
                    .put("kind", "selection").put("mode", "compose").put("source", "assist")
                    .put("tone", if (Prefs.mode(ctx) == "flirty") "flirty" else "normal")
                    .put("lang", Prefs.lang(ctx)))
            }
        }.start()
    }

    private fun send(b: JSONObject) {
        // Each call becomes the current request. Remembering the body lets a language change or a
        // refresh send the same input again.
        val id = ++reqId
        lastBody = b
        loading()
        Api.call(ctx, "POST", "/api/suggest", b) { code, j ->
            if (id != reqId || closed) return@call
            val arr = j?.optJSONArray("replies")
            // Success needs code 200 and a non-empty replies array. Anything else shows a message.
            if (code == 200 && j != null && arr != null && arr.length() > 0) showReplies(j)
            else {
                val e = j?.optString("error")
                message(
                    when {
                        // A server error text comes first, then code -1 as a reach failure, and
                        // otherwise a generic retry line.
                        !e.isNullOrBlank() -> e
                        code == -1 -> "Can't reach Dorranor. Check your internet."
                        else -> "Couldn't get replies. Circle it again."
                    }
                )
            }
        }
    }

    // freeform circle -> white-backed JPEG of the circled area. Runs on a
    // background thread.
    private fun encode(r: RectF, shape: Path, dw: Float, dh: Float): String? {
        // The scale from view to screenshot pixels. A 1080px-wide canvas over a 1080px shot gives
        // sx = 1.
        val sx = shot.width / dw; val sy = shot.height / dh
        val x = (r.left * sx).toInt().coerceIn(0, shot.width - 1)
        val y = (r.top * sy).toInt().coerceIn(0, shot.height - 1)
        // Width and height are held to at least 1 and to what remains after x and y, so the crop
        // always lies inside the shot.
        val w = (r.width() * sx).toInt().coerceIn(1, shot.width - x)
        val h = (r.height() * sy).toInt().coerceIn(1, shot.height - y)
        val crop = Bitmap.createBitmap(shot, x, y, w, h)

        // a secure frame mostly reports black -> don't send it
        if (looksBlank(crop)) return null

        // A fresh white bitmap the size of the crop. Only pixels inside the circled path are
        // copied onto it, so everything outside the loop stays white.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out); c.drawColor(Color.WHITE)
        // Moves the view-space path into crop space: scale to screenshot pixels, then shift by the
        // crop origin. With sx = 2 and x = 300, a path point at view x 200 maps to 100.
        val toCrop = Matrix().apply { postScale(sx, sy); postTranslate(-x.toFloat(), -y.toFloat()) }
        val p = Path(shape); p.transform(toCrop)
        c.save(); c.clipPath(p)
        c.drawBitmap(crop, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        c.restore()
        // Sends a JPEG at quality 84 whose long side is at most 1000px.
        return jpeg(out, 1000, 84)
    }

    private fun looksBlank(b: Bitmap): Boolean {
        var sum = 0.0; var sq = 0.0; var n = 0
        // Samples a grid of about 24 by 24 pixels. Width and height are at least 1 here, so n is
        // never 0.
        val stepX = maxOf(1, b.width / 24); val stepY = maxOf(1, b.height / 24)
        var y = 0
        while (y < b.height) {
            var x = 0
            while (x < b.width) {
                val p = b.getPixel(x, y)
                val lum = 0.3 * Color.red(p) + 0.59 * Color.green(p) + 0.11 * Color.blue(p)
                sum += lum; sq += lum * lum; n++; x += stepX
            }
            y += stepY
        }
        val mean = sum / n; val variance = sq / n - mean * mean
        // Blank means dark and flat: mean luma under 10 and variance under 6. A dark region with
        // any visible detail has a higher variance and passes.
        return mean < 10 && variance < 6
    }

    private fun jpeg(b: Bitmap, maxSide: Int, q: Int): String {
        // The factor never goes above 1: a 2000x1000 bitmap gets 0.5 and becomes 1000x500, while a
        // 800x600 one is used as it is.
        val s = minOf(1f, maxSide.toFloat() / maxOf(b.width, b.height))
        val bmp = if (s < 1f) Bitmap.createScaledBitmap(b, (b.width * s).toInt().coerceAtLeast(1), (b.height * s).toInt().coerceAtLeast(1), true) else b
        val os = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, q, os)
        // NO_WRAP keeps the Base64 on one line, which `ask` puts after the data URL prefix.
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    }
}
