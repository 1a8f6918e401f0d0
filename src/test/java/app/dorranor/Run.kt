/*
 * Starts the app under Robolectric the way Android would, and no more: the session service opens
 * a session, the session is shown, it gets the screenshot read from the PNG file named by -Dshot,
 * and a picture of what the screen then shows is saved to the PNG file named by -Dout:
 *   mvn -B test -Dtest=Run -Dshot=src/test/resources/screen.png -Dout=target/screen-out.png
 * Surefire's usual run leaves it out, as its name is not a test's.
 */
package app.dorranor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Run {
    @Test fun run() {
        val bytes = File(System.getProperty("shot")).readBytes()
        val shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The screen takes the screenshot's size, one pixel a dp.
        RuntimeEnvironment.setQualifiers("w${shot.width}dp-h${shot.height}dp")
        val screen = start(shot).window.window!!.decorView
        val pic = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(pic))
        FileOutputStream(System.getProperty("out")).use { pic.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * Android's part: the session as the system opens and shows it, handed `shot`, with the
         * overlay's intro played out.
         */
        fun start(shot: Bitmap?): AssistSession {
            val session = Robolectric.setupService(AssistSessionService::class.java).onNewSession(Bundle()) as AssistSession
            shadowOf(session).create()
            session.show(Bundle(), 0)
            shadowOf(Looper.getMainLooper()).idle()
            session.onHandleScreenshot(shot)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            return session
        }
    }
}
