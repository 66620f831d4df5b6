package vn.io.mypc

import android.app.Activity
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairTest {
    /** The stand-in PC, listed from its UDP answer, tapped. */
    private fun tapListed(): Activity {
        Host.pc
        val screen = Host.launch()
        val pcs = screen.findViewById<ListView>(R.id.pcs)
        Host.waitFor { pcs.count > 0 }
        assertEquals("PC thử", pcs.getItemAtPosition(0))
        pcs.performItemClick(null, 0, 0)
        return screen
    }

    private fun next(screen: Activity): Intent = shadowOf(screen).run {
        Host.waitFor { peekNextStartedActivity() != null }
        nextStartedActivity
    }

    @Test
    fun launcherOpensPairingScreen() {
        val screen = Host.launch()
        assertEquals(PairActivity::class.java, screen.javaClass)
        assertEquals(screen.getString(R.string.searching), screen.findViewById<TextView>(R.id.status).text.toString())
    }

    @Test
    fun listedPcIsRememberedAndAsksPassword() {
        val screen = tapListed()
        val login = next(screen)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Host.pc.base, login.getStringExtra(PairActivity.EXTRA_BASE))
        assertEquals("pc1", login.getStringExtra(PairActivity.EXTRA_ID))
        assertEquals(Host.pc.base, Prefs(screen).lanBase())
    }

    @Test
    fun savedPasswordLogsIn() {
        Prefs(RuntimeEnvironment.getApplication()).savePassword("pc1", Host.PASSWORD)
        val screen = tapListed()
        val main = next(screen)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Prefs(screen).token, main.getStringExtra(PairActivity.EXTRA_TOKEN))
    }

    @Test
    fun refusedSavedPasswordIsCleared() {
        Prefs(RuntimeEnvironment.getApplication()).savePassword("pc1", "old")
        val screen = tapListed()
        assertEquals(LoginActivity::class.java.name, next(screen).component!!.className)
        assertEquals("", Prefs(screen).password("pc1"))
    }
}
