package vn.io.mypc

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private fun login(base: String, password: String): LoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra(PairActivity.EXTRA_BASE, base).putExtra(PairActivity.EXTRA_ID, "pc1")
        val screen = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals(screen.getString(R.string.using_server, base), screen.text(R.id.server))
        screen.findViewById<EditText>(R.id.password).setText(password)
        screen.findViewById<Button>(R.id.login).performClick()
        assertEquals(screen.getString(R.string.logging_in), screen.text(R.id.error))
        Host.waitFor { screen.findViewById<Button>(R.id.login).isEnabled || screen.isFinishing }
        return screen
    }

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun rightPasswordOpensMainAndIsSaved() {
        val screen = login(Host.pc.base, Host.PASSWORD)
        val main = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Host.pc.base, main.getStringExtra(PairActivity.EXTRA_BASE))
        assertEquals(Prefs(screen).token, main.getStringExtra(PairActivity.EXTRA_TOKEN))
        assertEquals(Host.PASSWORD, Prefs(screen).password("pc1"))
    }

    @Test
    fun wrongPasswordOrNoServerShowsWhy() {
        val wrong = login(Host.pc.base, "wrong")
        assertEquals("Sai mật khẩu.", wrong.text(R.id.error))
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertEquals("", Prefs(wrong).password("pc1"))
        assertEquals(wrong.getString(R.string.connect_failed), login("http://127.0.0.1:9", Host.PASSWORD).text(R.id.error))
    }
}
