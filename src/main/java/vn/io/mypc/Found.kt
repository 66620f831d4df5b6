package vn.io.mypc

/**
 * Một PC tìm được. [remote]: máy đã ghép, nối qua relay ([host] là địa chỉ relay),
 * nên [base] là đường của PC trên relay thay vì địa chỉ LAN.
 */
data class Found(
    val name: String,
    val host: String,
    val port: Int,
    val id: String,
    val remote: Boolean = false,
) {
    val base: String
        get() = if (remote) "https://$host/d/$id" else "http://$host:$port"
}
