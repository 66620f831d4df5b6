/*
 * Lets the user log in to the PC chosen on the previous screen. The PC's base address, id and name
 * come from the launching intent, and the name (or the base, if the name is blank) is shown at the
 * top. A click sends the typed password through ServerClient.login on a background thread. On
 * success the password is saved under the id and the token is put in Prefs, then MainActivity
 * opens with the base and token and this screen finishes. On failure the reason is shown and the
 * button is enabled again.
 */
package vn.io.mypc

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/** Hỏi mật khẩu của PC đã chọn rồi đăng nhập; xong thì mở [MainActivity]. */
class LoginActivity : AppCompatActivity() {

    private val client = ServerClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Missing extras become empty strings, so every later use gets a non-null value.
        val base = intent.getStringExtra(PairActivity.EXTRA_BASE).orEmpty()
        val id = intent.getStringExtra(PairActivity.EXTRA_ID).orEmpty()
        val name = intent.getStringExtra(PairActivity.EXTRA_NAME).orEmpty()
        findViewById<TextView>(R.id.server).text = getString(R.string.using_server, name.ifBlank { base })
        val error = findViewById<TextView>(R.id.error)
        val login = findViewById<Button>(R.id.login)
        login.setOnClickListener {
            val password = findViewById<EditText>(R.id.password).text.toString()
            // The button stays disabled while a login thread runs, so a second click cannot start
            // another. Only the failure path enables it again; success finishes the screen.
            login.isEnabled = false
            error.text = getString(R.string.logging_in)
            // The network call runs off the main thread; every view change goes back through
            // runOnUiThread.
            Thread {
                try {
                    val token = client.login(base, password)
                    val prefs = Prefs(this)
                    // With a blank id the password is not kept, but the token still is.
                    if (id.isNotBlank()) prefs.savePassword(id, password)
                    prefs.token = token
                    runOnUiThread {
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra(PairActivity.EXTRA_BASE, base)
                                .putExtra(PairActivity.EXTRA_TOKEN, token)
                        )
                        finish()
                    }
                } catch (e: Exception) {
                    // Lời máy chủ thì hiện nguyên văn; không nối được thì báo chung.
                    val text = (e as? UserException)?.message ?: getString(R.string.connect_failed)
                    runOnUiThread {
                        error.text = text
                        login.isEnabled = true
                    }
                }
            }.start()
        }
        // Finishes this screen without logging in.
        findViewById<Button>(R.id.changeServer).setOnClickListener { finish() }
    }
}
