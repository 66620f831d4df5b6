/*
 * Shows the PC's web UI in a WebView loaded from base, sending the login token as a Bearer header.
 * Base and token are read lazily from the launching intent. When the page asks for a file, the
 * WebView's callback is parked in pending, and the activity-result launcher hands the picked Uri
 * back to it. Downloads go to DownloadManager with the same header. Each resume checks the session
 * on a background thread, and an invalid token, like logout, leads to PairActivity and closes this
 * screen.
 */
package vn.io.mypc

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/** Giao diện web của PC, mở tại base bằng token của phiên đăng nhập. */
class MainActivity : AppCompatActivity() {

    private val client = ServerClient()
    private lateinit var web: WebView
    /**
     * The extra is read on first use in onCreate, when the activity already has its intent; a
     * missing extra gives an empty string.
     */
    private val base by lazy { intent.getStringExtra(PairActivity.EXTRA_BASE).orEmpty() }
    private val token by lazy { intent.getStringExtra(PairActivity.EXTRA_TOKEN).orEmpty() }

    /**
     * Holds the page's callback between launching the picker and its result. It is cleared after
     * each delivery so that callback is answered only once.
     */
    private var pending: ValueCallback<Array<Uri>>? = null

    /**
     * The launcher is registered as a field so it exists before the activity starts, as the result
     * API requires. The Uri survives only when resultCode is RESULT_OK. A cancel, or a result with
     * no data, sends null, which tells the page no file was chosen.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data?.takeIf { result.resultCode == RESULT_OK }
        pending?.onReceiveValue(uri?.let { arrayOf(it) })
        pending = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        web = findViewById(R.id.web)
        web.webViewClient = WebViewClient()
        web.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView the app takes over the chooser and will answer
            // through callback.
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                pending = callback
                // params.createIntent builds the picker intent from what the page's input accepts;
                // the chooser wraps it under the pick_file title.
                pick.launch(Intent.createChooser(params.createIntent(), getString(R.string.pick_file)))
                return true
            }
        }
        // The download manager makes its own request outside the WebView, so the Bearer header is
        // added for the PC to accept it. Any exception from building or enqueuing the request is
        // caught by runCatching and ends in the download_failed toast.
        web.setDownloadListener { url, _, disposition, mime, _ ->
            val queued = runCatching {
                getSystemService(DownloadManager::class.java).enqueue(
                    DownloadManager.Request(Uri.parse(url))
                        .addRequestHeader("Authorization", "Bearer $token")
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, disposition, mime))
                )
            }.isSuccess
            Toast.makeText(this, if (queued) R.string.download_started else R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
        // The extra header goes with this load request only.
        web.loadUrl(base, mapOf("Authorization" to "Bearer $token"))
    }

    override fun onResume() {
        super.onResume()
        // Máy chủ không còn nhận token thì về màn tìm PC.
        Thread { if (!client.sessionValid(base, token)) runOnUiThread { openPair() } }.start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.refresh -> web.reload()
            R.id.logout -> {
                // Clears the saved session before leaving, so the next pairing screen does not
                // reuse it.
                Prefs(this).clearSession()
                openPair()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // True marks refresh and logout as handled; other ids return what the superclass decides.
        return true
    }

    /**
     * Finishing after the start keeps this screen, with its dead token, out of the back stack.
     */
    private fun openPair() {
        startActivity(Intent(this, PairActivity::class.java))
        finish()
    }
}
