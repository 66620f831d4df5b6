package vn.io.mypc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import org.json.JSONObject

/**
 * Màn hình bắt đầu — gom việc tìm và kết nối về một chỗ:
 *
 *  - tự tìm PC trên LAN (mDNS dịch vụ `_mypc._tcp` + quảng bá UDP) và liệt kê kết quả;
 *  - quét mã QR của PC;
 *  - cho nhập địa chỉ tay nếu cả hai cách trên không ra;
 *  - tự đăng nhập lại khi còn mật khẩu đã lưu.
 */
class PairActivity : AppCompatActivity() {

    private val client = ServerClient()
    private lateinit var prefs: Prefs

    private val found = LinkedHashMap<String, Found>()
    private lateinit var status: TextView
    private lateinit var list: ListView

    private var nsd: NsdManager? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var multicast: WifiManager.MulticastLock? = null
    private var socket: DatagramSocket? = null

    private var autoStarted = false

    private val scan = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        val base = normalizeBase(raw)
        if (base == null) {
            status.text = getString(R.string.bad_address)
            return@registerForActivityResult
        }
        val name = nameOf(raw).ifBlank { base }
        openDevice(Found(name, hostOf(base), portOf(base), deviceIdOf(raw)))
    }

    private val camera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) launchScan() else status.text = getString(R.string.camera_needed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)
        prefs = Prefs(this)

        status = findViewById(R.id.status)
        list = findViewById(R.id.pcs)
        list.setOnItemClickListener { _, _, position, _ ->
            openDevice(found.values.elementAt(position))
        }

        findViewById<Button>(R.id.scan).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchScan()
            } else {
                camera.launch(Manifest.permission.CAMERA)
            }
        }
        findViewById<Button>(R.id.connectManual).setOnClickListener {
            val typed = findViewById<EditText>(R.id.manual).text.toString()
            val base = normalizeBase(typed)
            if (base == null) {
                status.text = getString(R.string.bad_address)
                return@setOnClickListener
            }
            val name = nameOf(typed).ifBlank { base }
            openDevice(Found(name, hostOf(base), portOf(base), deviceIdOf(typed)))
        }

        // Máy đã ghép trước đó: thêm sẵn vào danh sách, kết nối qua cổng 443.
        if (prefs.deviceId.isNotBlank()) {
            val name = prefs.deviceName.ifBlank { "MyPC" }
            add(Found(name, "relay.example", 443, prefs.deviceId, true))
        }

        startSearch()
        trySaved()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Giải phóng listener, socket và lock.
        discovery?.let { runCatching { nsd?.stopServiceDiscovery(it) } }
        socket?.close()
        multicast?.release()
    }

    // --- Tìm PC --------------------------------------------------------------------------

    /**
     * Chạy song song hai cách tìm, một trong hai ra kết quả là đủ:
     *  - NsdManager nghe dịch vụ mDNS `_mypc._tcp`;
     *  - gửi gói dò quảng bá UDP và chờ PC trả lời.
     */
    private fun startSearch() {
        // Giữ MulticastLock để Wi-Fi không lọc bỏ gói đa điểm trong lúc tìm.
        multicast = applicationContext.getSystemService(WifiManager::class.java)
            ?.createMulticastLock("mypc")
            ?.apply {
                setReferenceCounted(false)
                acquire()
            }
        nsd = getSystemService(NsdManager::class.java)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(type: String, code: Int) {}
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onServiceLost(service: NsdServiceInfo) {}

            override fun onServiceFound(service: NsdServiceInfo) {
                // discoverServices chỉ vác về tên và loại; địa chỉ phải hỏi thêm. Không
                // resolve thì biết tên mà không biết phải gọi số nào.
                nsd?.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, code: Int) {}
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        val host = info.host?.hostAddress ?: return
                        val attrs = info.attributes
                        val id = attrs?.get("id")?.let { String(it, Charsets.UTF_8) }.orEmpty()
                        val name = attrs?.get("name")?.let { String(it, Charsets.UTF_8) } ?: info.serviceName
                        add(Found(name, host, info.port, id))
                    }
                })
            }
        }
        discovery = listener
        runCatching { nsd?.discoverServices("_mypc._tcp.", NsdManager.PROTOCOL_DNS_SD, listener) }

        // Quảng bá UDP: gửi gói dò tới cổng 18445 và chờ PC trả lời bằng JSON.
        Thread {
            val s = DatagramSocket().apply { broadcast = true; soTimeout = 800 }
            socket = s
            val probe = "MYPC1?".toByteArray()
            val target = InetAddress.getByName(System.getProperty("mypc.probe", "255.255.255.255"))
            repeat(6) {
                if (isDestroyed) return@Thread s.close()
                runCatching { s.send(DatagramPacket(probe, probe.size, target, 18445)) }
                val buf = ByteArray(512)
                val recv = DatagramPacket(buf, buf.size)
                val deadline = System.currentTimeMillis() + 700
                while (System.currentTimeMillis() < deadline) {
                    try {
                        s.receive(recv)
                        val msg = JSONObject(String(recv.data, 0, recv.length))
                        if (msg.optString("magic") == "MYPC1") {
                            add(Found(
                                msg.optString("name", "MyPC"),
                                recv.address.hostAddress ?: "",
                                msg.optInt("port", 18443),
                                msg.optString("id"),
                            ))
                        }
                    } catch (_: Exception) {
                        break
                    }
                }
            }
            s.close()
            runOnUiThread {
                if (found.isEmpty() && !isDestroyed) status.text = getString(R.string.none_found)
            }
        }.start()
    }

    private fun add(item: Found) {
        if (item.host.isBlank()) return
        val key = item.id.ifBlank { item.host }
        runOnUiThread {
            found[key] = item
            list.adapter = ArrayAdapter(
                this, android.R.layout.simple_list_item_1,
                found.values.map { it.name.ifBlank { it.host } },
            )
            status.text = getString(R.string.searching)
        }
    }

    // --- Nối về --------------------------------------------------------------------------

    /** Còn mật khẩu đã lưu cho máy đã nhớ thì tự đăng nhập, khỏi hiện màn hỏi lại. */
    private fun trySaved() {
        if (autoStarted) return
        val id = prefs.deviceId.ifBlank { return }
        val password = prefs.password(id).ifBlank { return }
        autoStarted = true
        Thread {
            val base = prefs.lanBase()
            val reachable = base.takeIf { it.isNotBlank() && client.probe(it) }
                ?: prefs.remoteBase().takeIf { it.isNotBlank() && client.probe(it) }
                ?: return@Thread
            try {
                val token = client.login(reachable, password)
                prefs.token = token
                runOnUiThread { if (!isDestroyed) openMain(reachable, token) }
            } catch (e: Exception) {
                // Mật khẩu đã lưu không còn dùng được thì xoá đi.
                if (e is UserException) prefs.clearPassword(id)
            }
        }.start()
    }

    private fun openDevice(item: Found) {
        if (item.id.isNotBlank()) prefs.remember(item)
        val saved = item.id.takeIf { it.isNotBlank() }?.let { prefs.password(it) }.orEmpty()
        if (saved.isNotBlank()) {
            Thread {
                try {
                    val token = client.login(item.base, saved)
                    prefs.token = token
                    runOnUiThread { openMain(item.base, token) }
                } catch (e: Exception) {
                    // Mật khẩu cũ không còn dùng được thì xoá, rồi cho nhập lại ở LoginActivity.
                    if (e is UserException) prefs.clearPassword(item.id)
                    runOnUiThread {
                        startActivity(
                            Intent(this, LoginActivity::class.java)
                                .putExtra(EXTRA_BASE, item.base)
                                .putExtra(EXTRA_ID, item.id)
                                .putExtra(EXTRA_NAME, item.name)
                        )
                    }
                }
            }.start()
            return
        }
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra(EXTRA_BASE, item.base)
                .putExtra(EXTRA_ID, item.id)
                .putExtra(EXTRA_NAME, item.name)
        )
    }

    private fun openMain(base: String, token: String) {
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra(EXTRA_BASE, base)
                .putExtra(EXTRA_TOKEN, token)
        )
        finish()
    }

    private fun launchScan() {
        scan.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Hướng camera vào mã trên MyPC")
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    companion object {
        /** Tên các extra truyền giữa các Activity. */
        const val EXTRA_BASE = "base"
        const val EXTRA_ID = "id"
        const val EXTRA_NAME = "name"
        const val EXTRA_TOKEN = "token"
    }
}
