// Stand-in for the server that runs on the PC, here for the app to run against. Not the real server:
// its HTTP API on 18443, its answer to the UDP probe on 18445, and the relay (relay.example, HTTPS on 443)
// that passes /d/<id>/... on to the same routes. It listens on 127.0.0.1 only.
package vn.io.mypc.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class PcServer(private val password: String, val folder: File, val id: String = "pc1", val name: String = "PC thử") {
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val loopback = InetAddress.getLoopbackAddress()

    val base = "http://127.0.0.1:$PORT"

    /** The link the PC's QR code holds. */
    val link = "mypc://127.0.0.1:$PORT?id=$id&name=" + URLEncoder.encode(name, "UTF-8")

    fun start(): PcServer {
        HttpServer.create(InetSocketAddress(loopback, PORT), 16).apply {
            createContext("/") { ex -> handle(ex) { route(ex, ex.requestURI.path, "") } }
            start()
        }
        // The relay: https://relay.example/d/<id>/... is this PC's /...
        HttpsServer.create(InetSocketAddress(loopback, 443), 16).apply {
            val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("stubs/relay.p12").use { load(it, KEY) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, KEY) }
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
            createContext("/d/$id") { ex -> handle(ex) { route(ex, ex.requestURI.path.removePrefix("/d/$id").ifEmpty { "/" }, "/d/$id") } }
            start()
        }
        val udp = DatagramSocket(InetSocketAddress(loopback, PROBE_PORT))
        Thread {
            val buf = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                udp.receive(packet)
                if (String(packet.data, 0, packet.length) != "MYPC1?") continue
                val answer = JSONObject().put("magic", "MYPC1").put("name", name).put("port", PORT).put("id", id)
                    .toString().toByteArray()
                udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }.apply { isDaemon = true }.start()
        println("MyPC stand-in on $base, QR link: $link")
        return this
    }

    private fun handle(ex: HttpExchange, body: () -> Unit) {
        try {
            body()
        } finally {
            ex.close()
        }
    }

    /** The PC's routes; [prefix] is where they stand on the host that serves them. */
    private fun route(ex: HttpExchange, path: String, prefix: String) {
        when (path) {
            "/api/health" -> json(ex, 200, JSONObject().put("ok", true))
            "/api/login" -> {
                val given = JSONObject(ex.requestBody.readBytes().decodeToString()).optString("password")
                if (ex.requestMethod != "POST" || given != password) {
                    json(ex, 401, JSONObject().put("error", "Sai mật khẩu."))
                } else {
                    val token = UUID.randomUUID().toString()
                    tokens += token
                    json(ex, 200, JSONObject().put("token", token))
                }
            }
            "/api/session" -> json(ex, 200, JSONObject().put("authenticated", tokenOf(ex) in tokens))
            else -> send(ex, 404, "not found")
        }
    }

    private fun tokenOf(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(ex, code, body.toString())
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val PORT = 18443
        const val PROBE_PORT = 18445
        private val KEY = "changeit".toCharArray()
    }
}
