package vn.io.mypc

import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the stand-in PC, then the app's launcher activity; prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Host.pc
        val screen = Host.launch()
        val status = screen.findViewById<TextView>(R.id.status)
        val pcs = screen.findViewById<ListView>(R.id.pcs)
        Host.waitFor(15) { pcs.count > 0 || status.text == screen.getString(R.string.none_found) }
        println("[${screen.javaClass.simpleName}] ${status.text}")
        for (i in 0 until pcs.count) println("  PC: ${pcs.getItemAtPosition(i)}")
        println("  [${screen.findViewById<Button>(R.id.scan).text}] [${screen.findViewById<Button>(R.id.connectManual).text}]")
    }
}
