package vn.io.mypc

import android.app.Activity
import android.os.Looper
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.io.mypc.stubs.PcServer

/** What the host does for the app here: one stand-in PC for the run, the launcher activity started, time given. */
object Host {
    const val PASSWORD = "secret"
    val pc: PcServer by lazy { PcServer(PASSWORD, Files.createTempDirectory("mypc").toFile()).start() }

    /** Resolves the manifest's launcher activity and starts it as the launcher would. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper until [done] holds, or fails after [seconds]. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
