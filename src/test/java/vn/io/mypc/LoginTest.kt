/*
 * Drives LoginActivity against Host.pc with id "pc1". A right password must open MainActivity with
 * the same base and the token Prefs now holds, and save the password. A wrong password must show
 * the server's own message and start nothing. An address where connecting fails must show
 * connect_failed.
 */
package vn.io.mypc

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun login(base: String, password: String): LoginActivity {
        val intent = Intent(Host.app, LoginActivity::class.java)
            .putExtra(PairActivity.EXTRA_BASE, base).putExtra(PairActivity.EXTRA_ID, "pc1")
        val screen = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // No EXTRA_NAME is given, so the label falls back to the base.
        assertEquals(screen.getString(R.string.using_server, base), screen.text(R.id.server))
        screen.findViewById<EditText>(R.id.password).setText(password)
        val login = screen.findViewById<Button>(R.id.login)
        login.performClick()
        // Checked straight after the click, before the login thread's result is posted back.
        assertEquals(screen.getString(R.string.logging_in), screen.text(R.id.error))
        // Button enabled again means the error path ran; finishing means success.
        Host.waitFor { login.isEnabled || screen.isFinishing }
        return screen
    }

    @Test
    fun rightPasswordOpensMainAndIsSaved() {
        val screen = login(Host.pc.base, Host.PASSWORD)
        val main = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.target())
        assertEquals(Host.pc.base, main.base())
        assertEquals(Prefs(screen).token, main.getStringExtra(PairActivity.EXTRA_TOKEN))
        assertEquals(Host.PASSWORD, Prefs(screen).password("pc1"))
    }

    @Test
    fun wrongPasswordOrNoServerShowsWhy() {
        val wrong = login(Host.pc.base, "wrong")
        // The exact text the PcServer sends with its 401 for a wrong password.
        assertEquals("Sai mật khẩu.", wrong.text(R.id.error))
        assertNull(shadowOf(wrong).nextStartedActivity)
        // Connecting to this address is expected to fail with an exception other than
        // UserException, which gives the generic text.
        assertEquals(wrong.getString(R.string.connect_failed), login("http://127.0.0.1:9", "x").text(R.id.error))
    }
}
