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
import android.widget.TextView
import com.google.zxing.client.android.Intents
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
class PairTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    /** The app from its launcher, the stand-in PC listed from its UDP answer and tapped. */
    private fun tapListed(): Activity {
        Host.pc
        val screen = Host.launch()
        assertEquals(PairActivity::class.java, screen.javaClass)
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

    private fun Intent.base() = getStringExtra(PairActivity.EXTRA_BASE)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listedPcIsRememberedAndAsksPassword() {
        val login = next(tapListed())
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Host.pc.base, login.base())
        assertEquals("pc1", login.getStringExtra(PairActivity.EXTRA_ID))
        assertEquals(Host.pc.base, prefs.lanBase())
    }

    @Test
    fun savedPasswordFromTheList() {
        prefs.savePassword("pc1", "old")
        assertEquals(LoginActivity::class.java.name, next(tapListed()).component!!.className)
        assertEquals("", prefs.password("pc1"))
        prefs.deviceId = "" // else it logs in by itself
        prefs.savePassword("pc1", Host.PASSWORD)
        val main = next(tapListed())
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(prefs.token, main.getStringExtra(PairActivity.EXTRA_TOKEN))
    }

    @Test
    fun savedPasswordLogsInByItself() {
        prefs.remember(Found("PC thử", "127.0.0.1", 18443, "pc1"))
        prefs.savePassword("pc1", "old")
        Host.pc
        Host.launch()
        Host.waitFor { prefs.password("pc1").isEmpty() }
        prefs.savePassword("pc1", Host.PASSWORD)
        assertEquals(Host.pc.base, next(Host.launch()).base())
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
            assertEquals(prefs.remoteBase(), next(screen).base())
        } finally {
            System.setProperty("mypc.probe", "127.0.0.1")
        }
        prefs.host = ""
        prefs.savePassword("pc1", Host.PASSWORD)
        val main = next(Host.launch())
        assertEquals(prefs.remoteBase(), main.base())
        assertTrue(ServerClient().sessionValid(main.base()!!, main.getStringExtra(PairActivity.EXTRA_TOKEN)!!))
    }

    private fun typed(address: String): Activity {
        val screen = Host.launch()
        screen.findViewById<EditText>(R.id.manual).setText(address)
        screen.findViewById<Button>(R.id.connectManual).performClick()
        return screen
    }

    @Test
    fun typedAddressOpensThatPc() {
        assertEquals("http://10.0.0.5:8080", next(typed("http://10.0.0.5:8080")).base())
        assertEquals("http://mypc:18443", next(typed(" mypc ")).base())
        val empty = typed("")
        assertEquals(empty.getString(R.string.bad_address), empty.text(R.id.status))
    }

    @Test
    fun mdnsServiceIsResolvedAndListed() {
        val screen = Host.launch()
        val nsd = Shadow.extract<ShadowNsdManager>(screen.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = "pc2"; serviceType = "_mypc._tcp." }
        nsd.getDiscoveryListeners("_mypc._tcp.")!!.single().onServiceFound(service)
        nsd.getResolveListeners(service)!!.single().onServiceResolved(service.apply {
            host = InetAddress.getLoopbackAddress(); port = 18500
            setAttribute("id", "pc2"); setAttribute("name", "PC mDNS")
        })
        val pcs = screen.findViewById<ListView>(R.id.pcs)
        Host.waitFor { (0 until pcs.count).any { pcs.getItemAtPosition(it) == "PC mDNS" } }
    }

    @Test
    fun scanAsksForCameraThenOpensScannedPc() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.denyPermissions(Manifest.permission.CAMERA)
        val screen = Host.launch()
        screen.findViewById<Button>(R.id.scan).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(screen.getString(R.string.camera_needed), screen.text(R.id.status))

        app.grantPermissions(Manifest.permission.CAMERA)
        screen.findViewById<Button>(R.id.scan).performClick()
        val camera = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, Host.pc.link))
        val login = next(screen)
        assertEquals(Host.pc.base, login.base())
        assertEquals("pc1", login.getStringExtra(PairActivity.EXTRA_ID))
        assertEquals("PC thử", login.getStringExtra(PairActivity.EXTRA_NAME))
    }
}
