/*
 * Tests MainActivity against Host.pc with a real token. It covers the first load's URL and Bearer
 * header, the refresh and logout menu items, and the return to pairing when the token is not
 * accepted. It also covers the download request's header and toast, and the file chooser for a
 * picked file and for a cancel.
 */
package vn.io.mypc

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.util.Pair
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * Logs in only when a test first uses the token, once for each test instance.
     */
    private val token by lazy { ServerClient().login(Host.pc.base, Host.PASSWORD) }

    private fun open(token: String): MainActivity {
        val intent = Intent(Host.app, MainActivity::class.java)
            .putExtra(PairActivity.EXTRA_BASE, Host.pc.base).putExtra(PairActivity.EXTRA_TOKEN, token)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun pageRefreshAndLogout() {
        // The saved password lets the test see that logout's clearSession wiped it; the test
        // expects "" afterwards.
        val prefs = Prefs(Host.app).apply { deviceId = "pc1"; savePassword("pc1", "x") }
        val screen = open(token)
        val web = shadowOf(screen.findViewById<WebView>(R.id.web))
        assertEquals(Host.pc.base, web.lastLoadedUrl)
        assertEquals("Bearer $token", web.lastAdditionalHttpHeaders["Authorization"])
        shadowOf(screen).clickMenuItem(R.id.refresh)
        // reloadInvocations counts WebView.reload calls, so one refresh click must give exactly 1.
        assertEquals(1, web.reloadInvocations)
        shadowOf(screen).clickMenuItem(R.id.logout)
        assertEquals("", prefs.password("pc1"))
        assertEquals(PairActivity::class.java.name, Host.next(screen).target())
    }

    @Test
    fun expiredTokenGoesBackToPairing() {
        // "expired" was never issued by the server, so the sessionValid check in onResume fails
        // and PairActivity starts.
        assertEquals(PairActivity::class.java.name, Host.next(open("expired")).target())
    }

    @Test
    fun downloadAndUpload() {
        val screen = open(token)
        val view = screen.findViewById<WebView>(R.id.web)
        // Calls the listener as the WebView would for an attachment link; the length argument is
        // not used by the listener.
        shadowOf(view).downloadListener.onDownloadStart("${Host.pc.base}/files/a.txt", "", "attachment", "text/plain", 1)
        val request = shadowOf(screen.getSystemService(DownloadManager::class.java)).getRequest(0)
        // Exactly one header, the Bearer token, on the queued request.
        assertEquals(listOf(Pair("Authorization", "Bearer $token")), shadowOf(request).requestHeaders)
        assertEquals(screen.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        var got: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val file = Uri.parse("content://docs/a.txt")
        // First a picked file with RESULT_OK, then a cancel carrying no data. In the second pass
        // got becomes null, so got?.single() is null and matches picked.
        for (picked in listOf(file, null)) {
            // Each call replaces pending and starts the chooser for a result.
            shadowOf(view).webChromeClient.onShowFileChooser(view, { got = it }, params)
            val chooser = shadowOf(screen).nextStartedActivityForResult.intent
            assertEquals(screen.getString(R.string.pick_file), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val code = if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
            // receiveResult feeds the registered launcher, which answers the callback given above.
            shadowOf(screen).receiveResult(chooser, code, Intent().setData(picked))
            assertEquals(picked, got?.single())
        }
    }
}
