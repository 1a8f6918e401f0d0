/*
 * The app's start. Android runs the assistant through `AssistService`, opens each session through
 * `AssistSessionService`, and hands the session a screenshot in `onHandleScreenshot`; the session
 * shows `CircleOverlay` over it inside its own window, and closing the overlay ends the session.
 * `AssistRecognitionService` is the recognition service that Android requires beside an
 * assistant; the app takes no speech, so it does nothing.
 */
package app.dorranor

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import android.speech.RecognitionService
import android.view.View
import android.widget.FrameLayout

class AssistService : VoiceInteractionService()

class AssistSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = AssistSession(this)
}

class AssistSession(ctx: Context) : VoiceInteractionSession(ctx) {
    /**
     * Fills the session's window. The overlay is added to it once the screenshot arrives.
     */
    private lateinit var container: FrameLayout
    private var overlay: CircleOverlay? = null

    override fun onCreateContentView(): View {
        container = FrameLayout(context)
        return container
    }

    override fun onHandleScreenshot(shot: Bitmap?) {
        // Without a screenshot there is nothing to circle, so the session ends.
        if (shot == null) { finish(); return }
        // A new screenshot replaces the overlay of an earlier one.
        overlay?.dispose()
        overlay = CircleOverlay(context, null, shot, { finish() }, container).also { it.show() }
    }
}

class AssistRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback?) {}
    override fun onCancel(listener: Callback?) {}
    override fun onStopListening(listener: Callback?) {}
}
