package vn.io.mypc

import android.widget.ListView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the stand-in PC, then the app's launcher activity; prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val screen = Host.launch()
        val pcs = screen.findViewById<ListView>(R.id.pcs)
        Host.waitFor { pcs.count > 0 || screen.text(R.id.status) == screen.getString(R.string.none_found) }
        println("[${screen.javaClass.simpleName}] ${screen.text(R.id.status)}")
        for (i in 0 until pcs.count) println("  PC: ${pcs.getItemAtPosition(i)}")
    }
}
