// Stand-in for the server on the PC, on 127.0.0.1: HTTP API and web UI on 18443, the UDP answer on 18445,
// and the relay (relay.example, HTTPS on 443) passing /d/<id>/... on to the same routes.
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
            createContext("/") { route(it, it.requestURI.path, "") }
            start()
        }
        HttpsServer.create(InetSocketAddress(loopback, 443), 16).apply {
            val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("stubs/relay.p12").use { load(it, KEY) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, KEY) }
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
            createContext("/d/$id") { route(it, it.requestURI.path.removePrefix("/d/$id").ifEmpty { "/" }, "/d/$id") }
            start()
        }
        val udp = DatagramSocket(InetSocketAddress(loopback, PROBE_PORT))
        Thread {
            val buf = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                udp.receive(packet)
                if (String(packet.data, 0, packet.length) != "MYPC1?") continue
                val answer = JSONObject().put("magic", "MYPC1").put("name", name).put("port", PORT).put("id", id).toString().toByteArray()
                udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }.apply { isDaemon = true }.start()
        println("MyPC stand-in on $base, QR link: $link")
        return this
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
            else -> web(ex, path, prefix)
        }
    }

    /** The web UI: the files of [folder] with download links, and an upload form. */
    private fun web(ex: HttpExchange, path: String, prefix: String) {
        val token = tokenOf(ex)
        when {
            token !in tokens -> send(ex, 401, "unauthorized")
            path == "/" -> {
                ex.responseHeaders.add("Set-Cookie", "token=$token; Path=/")
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                val files = folder.list()!!.sorted().joinToString("") { "<li><a href='$prefix/files/$it'>$it</a>" }
                send(ex, 200, "<ul>$files</ul><form method=post enctype=multipart/form-data action='$prefix/upload'>" +
                    "<input type=file name=file><button>Tải lên</button></form>")
            }
            path.startsWith("/files/") -> {
                ex.responseHeaders.add("Content-Disposition", "attachment")
                send(ex, 200, File(folder, path.substringAfterLast('/')).readBytes())
            }
            path == "/upload" -> {
                // One file part: from the blank line after its headers to the next boundary.
                val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
                val name = File(body.substringAfter("filename=\"").substringBefore('"')).name
                File(folder, name).writeText(body.substringAfter("\r\n\r\n").substringBefore("\r\n" + body.substringBefore("\r\n")), Charsets.ISO_8859_1)
                ex.responseHeaders.add("Location", "$prefix/")
                send(ex, 303, "")
            }
            else -> send(ex, 404, "not found")
        }
    }

    private fun tokenOf(ex: HttpExchange): String =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: ex.requestHeaders.getFirst("Cookie")?.substringAfter("token=")?.substringBefore(';').orEmpty()

    private fun json(ex: HttpExchange, code: Int, body: JSONObject) {
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(ex, code, body.toString())
    }

    private fun send(ex: HttpExchange, code: Int, text: String) {
        send(ex, code, text.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PORT = 18443
        const val PROBE_PORT = 18445
        private val KEY = "changeit".toCharArray()
    }
}
