/*
 * Shared helpers for the activity tests. A single PcServer with PASSWORD and a temporary folder is
 * started lazily and reused by every test in the process. The app's own launcher activity is
 * opened from its manifest intent. Background work is awaited by polling a condition while idling
 * the main looper. The extension functions read a TextView's text and an intent's base extra and
 * target class.
 */
package vn.io.mypc

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.io.mypc.stubs.PcServer

/** The host's part: the stand-in PC, the launcher activity started, the main looper run. */
object Host {
    const val PASSWORD = "secret"
    val pc by lazy { PcServer(PASSWORD, Files.createTempDirectory("mypc").toFile()).start() }
    val app get() = RuntimeEnvironment.getApplication()

    fun launch(): Activity {
        // Touching pc starts the server before the activity, which may contact it at once.
        pc
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun waitFor(done: () -> Boolean) {
        // Gives up after 15 seconds, and the check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs the tasks that background threads posted with runOnUiThread, which would
            // otherwise stay queued.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The next activity that [screen] starts. */
    fun next(screen: Activity): Intent = shadowOf(screen).run {
        // peek leaves the intent in place; nextStartedActivity then consumes it, so the next call
        // sees the following start.
        waitFor { peekNextStartedActivity() != null }
        nextStartedActivity
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Intent.base() = getStringExtra(PairActivity.EXTRA_BASE)

fun Intent.target() = component!!.className
