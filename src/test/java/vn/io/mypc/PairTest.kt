/*
 * Tests the pairing flow that starts from the app's launcher activity, using Host.pc and the Prefs
 * of the test application. The cases are a PC found by its UDP answer, saved passwords (wrong,
 * right and with the PC offline), a paired PC reached through the relay, typed addresses, an mDNS
 * result and a scanned QR link behind the camera permission. Each test checks the target and
 * extras of the next started activity and what Prefs holds afterwards.
 */
package vn.io.mypc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.google.zxing.client.android.Intents
import java.net.InetAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class PairTest {
    private val prefs = Prefs(Host.app)

    /** The app from its launcher, the stand-in PC listed from its UDP answer and tapped. */
    private fun tapListed(): Intent {
        // Also starts the PcServer if no earlier test did.
        val screen = Host.launch()
        assertTrue(screen is PairActivity)
        val pcs = screen.findViewById<ListView>(R.id.pcs)
        // Waits until the list fills; the first entry is expected to be the server's default name
        // "PC thử".
        Host.waitFor { pcs.count > 0 }
        assertEquals("PC thử", pcs.getItemAtPosition(0))
        pcs.performItemClick(null, 0, 0)
        return Host.next(screen)
    }

    @Test
    fun listedPcIsRememberedAndAsksPassword() {
        val login = tapListed()
        assertEquals(LoginActivity::class.java.name, login.target())
        assertEquals(Host.pc.base, login.base())
        assertEquals("pc1", login.getStringExtra(PairActivity.EXTRA_ID))
        // Tapping a LAN entry is expected to store its base as lanBase.
        assertEquals(Host.pc.base, prefs.lanBase())
    }

    @Test
    fun savedPasswordFromTheList() {
        // A wrong saved password: tapping still ends at LoginActivity, and the test expects that
        // password to be cleared.
        prefs.savePassword("pc1", "old")
        assertEquals(LoginActivity::class.java.name, tapListed().target())
        assertEquals("", prefs.password("pc1"))
        prefs.deviceId = "" // else it logs in by itself
        prefs.savePassword("pc1", Host.PASSWORD)
        // PC offline: the password is kept.
        assertEquals(LoginActivity::class.java.name, Host.next(typed(Host.pc.link.replace("18443", "9"))).target())
        assertEquals(Host.PASSWORD, prefs.password("pc1"))
        // Reset again before listing, as for the typed attempt; with the right password saved, the
        // tap is expected to go straight to MainActivity with the token Prefs now holds.
        prefs.deviceId = ""
        val main = tapListed()
        assertEquals(MainActivity::class.java.name, main.target())
        assertEquals(prefs.token, main.getStringExtra(PairActivity.EXTRA_TOKEN))
    }

    @Test
    fun savedPasswordLogsInByItself() {
        // Port 18443 matches PcServer.PORT, so this remembered LAN entry's base equals
        // Host.pc.base.
        prefs.remember(Found("PC thử", "127.0.0.1", 18443, "pc1"))
        prefs.savePassword("pc1", "old")
        Host.launch()
        // The first launch tries the wrong password by itself; the test waits until it is cleared
        // before saving the right one.
        Host.waitFor { prefs.password("pc1").isEmpty() }
        prefs.savePassword("pc1", Host.PASSWORD)
        assertEquals(Host.pc.base, Host.next(Host.launch()).base())
    }

    @Test
    fun pairedPcIsReachedThroughRelay() {
        prefs.deviceId = "pc1"
        // Away from the PC's LAN: no UDP answer, the paired PC is listed alone.
        System.setProperty("mypc.probe", "127.0.0.2")
        try {
            val screen = Host.launch()
            screen.findViewById<ListView>(R.id.pcs).performItemClick(null, 0, 0)
            assertEquals("https://relay.example/d/pc1", prefs.remoteBase())
            assertEquals(prefs.remoteBase(), Host.next(screen).base())
        } finally {
            System.setProperty("mypc.probe", "127.0.0.1")
        }
        // With host cleared and the right password saved, launching is expected to log in on its
        // own through the relay. The token is then checked against the relay base.
        prefs.host = ""
        prefs.savePassword("pc1", Host.PASSWORD)
        val main = Host.next(Host.launch())
        assertEquals(prefs.remoteBase(), main.base())
        assertTrue(ServerClient().sessionValid(main.base()!!, main.getStringExtra(PairActivity.EXTRA_TOKEN)!!))
    }

    /**
     * Each call launches a fresh pairing screen, types the address and presses connect.
     */
    private fun typed(address: String) = Host.launch().apply {
        findViewById<EditText>(R.id.manual).setText(address)
        findViewById<Button>(R.id.connectManual).performClick()
    }

    @Test
    fun typedAddressOpensThatPc() {
        // A full URL is kept as is. A bare name is trimmed and given http and port 18443. Empty
        // input leaves bad_address in the status line.
        assertEquals("http://10.0.0.5:8080", Host.next(typed("http://10.0.0.5:8080")).base())
        assertEquals("http://mypc:18443", Host.next(typed(" mypc ")).base())
        assertEquals(Host.app.getString(R.string.bad_address), typed("").text(R.id.status))
    }

    @Test
    fun mdnsServiceIsResolvedAndListed() {
        val screen = Host.launch()
        // The shadow exposes the listeners the activity registered, so the test can play the NSD
        // callbacks itself.
        val nsd = Shadow.extract<ShadowNsdManager>(screen.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = "pc2"; serviceType = "_mypc._tcp." }
        nsd.getDiscoveryListeners("_mypc._tcp.")!!.single().onServiceFound(service)
        // The resolved service carries the loopback host and the id and name attributes. The test
        // then waits until "PC mDNS" appears anywhere in the list, next to any UDP entry.
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service.apply {
            host = InetAddress.getLoopbackAddress()
            setAttribute("id", "pc2")
            setAttribute("name", "PC mDNS")
        })
        val pcs = screen.findViewById<ListView>(R.id.pcs)
        Host.waitFor { (0 until pcs.count).any { pcs.getItemAtPosition(it) == "PC mDNS" } }
    }

    @Test
    fun scanAsksForCameraThenOpensScannedPc() {
        val app = shadowOf(Host.app)
        // With the camera denied, the scan click asks for it. Feeding back a denied result must
        // show camera_needed.
        app.denyPermissions(Manifest.permission.CAMERA)
        val screen = Host.launch()
        val scan = screen.findViewById<Button>(R.id.scan)
        scan.performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(screen.getString(R.string.camera_needed), screen.text(R.id.status))

        // Once granted, the scan starts an activity for a result. Feeding back Host.pc.link must
        // start the next screen with that link's base, id and decoded name.
        app.grantPermissions(Manifest.permission.CAMERA)
        scan.performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, Host.pc.link))
        val login = Host.next(screen)
        assertEquals(Host.pc.base, login.base())
        assertEquals("pc1", login.getStringExtra(PairActivity.EXTRA_ID))
        assertEquals("PC thử", login.getStringExtra(PairActivity.EXTRA_NAME))
    }
}
