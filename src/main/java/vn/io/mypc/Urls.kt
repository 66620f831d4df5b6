package vn.io.mypc

import android.net.Uri

/** Normalize a typed or discovered address into a base URL. */
fun normalizeBase(raw: String?): String? {
    val input = raw?.trim() ?: return null
    if (input.isEmpty()) return null
    if (input.startsWith("mypc://")) {
        // Link form: always plain http, default port when none is given.
        val uri = Uri.parse("http://" + input.removePrefix("mypc://"))
        val host = uri.host ?: return null
        val port = if (uri.port == -1) 18443 else uri.port
        return "http://$host:$port"
    }
    val uri = Uri.parse(if (input.startsWith("http://") || input.startsWith("https://")) input else "http://$input")
    if (uri.scheme != "http" && uri.scheme != "https") return null
    val host = uri.host ?: return null
    if (host.isBlank()) return null
    val port = if (uri.port == -1) "" else ":${uri.port}"
    val path = (uri.path ?: "").trimEnd(*charArrayOf())
    return "${uri.scheme}://$host$port$path"
}

/** The device id from a link, or "" if none is found. */
fun deviceIdOf(raw: String?): String {
    val input = raw?.trim() ?: return ""
    if (input.startsWith("mypc://")) {
        val body = input.removePrefix("mypc://")
        return Uri.parse("http://$body").getQueryParameter("id") ?: ""
    }
    val uri = Uri.parse(if (input.contains("://")) input else "http://$input")
    val fromQuery = uri.getQueryParameter("id") ?: ""
    if (fromQuery.isNotBlank()) return fromQuery
    val segs = uri.pathSegments
    val i = segs.indexOf("d")
    if (i >= 0 && i + 1 < segs.size) return segs[i + 1]
    return ""
}

/** The device name from a link's name parameter, if present. */
fun nameOf(raw: String?): String {
    val input = raw?.trim() ?: return ""
    if (!input.startsWith("mypc://")) return ""
    val uri = Uri.parse("http://" + input.removePrefix("mypc://"))
    return uri.getQueryParameter("name") ?: ""
}

/** Host trần từ base. */
fun hostOf(base: String): String = Uri.parse(base).host.orEmpty()

/** Cổng từ base; không có thì dùng 18443. */
fun portOf(base: String): Int = Uri.parse(base).port.let { if (it == -1) 18443 else it }
