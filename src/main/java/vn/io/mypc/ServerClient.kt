/*
 * Sends HTTP requests with OkHttp to a server base URL. probe checks /api/health. login posts the
 * password as JSON and returns a bearer token, which sessionValid then checks against
 * /api/session. All three share one client with a 5 s connect limit, an 8 s read limit and a 12 s
 * limit per call. probe and sessionValid turn any failure into false. login throws UserException
 * when the server refuses, and other exceptions, such as network errors, reach the caller.
 */
package vn.io.mypc

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Talks to the server directly: health probe, password login, session check.
 */
class ServerClient {
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()

    /** True if the server answers at this base URL. */
    fun probe(base: String): Boolean =
        try {
            val request =
                Request.Builder()
                    .url(base.trimEnd(*charArrayOf()) + "/api/health")
                    .get()
                    .build()
            // use closes the response; any 2xx status counts as success.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }

    /** True if the stored token is still accepted by the server. */
    fun sessionValid(base: String, token: String): Boolean {
        // A blank token returns false without sending a request.
        if (token.isBlank()) return false
        return try {
            val request =
                Request.Builder()
                    .url(base.trimEnd(*charArrayOf()) + "/api/session")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                // A missing or non-boolean "authenticated" gives false, and an unparsable body
                // throws, which the catch below turns into false.
                JSONObject(response.body?.string() ?: "").optBoolean("authenticated")
            }
        } catch (_: Exception) {
            false
        }
    }

    /** Returns the bearer token, or throws [UserException] with a display message. */
    fun login(base: String, password: String): String {
        val body = JSONObject().put("password", password).toString()
        val request =
            Request.Builder()
                .url(base.trimEnd(*charArrayOf()) + "/api/login")
                .post(body.toRequestBody(JSON))
                .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            // A 429 is checked first because it would otherwise fall into the generic failure
            // branch below.
            if (response.code == 429) {
                throw UserException("") // rate limited
            }
            if (!response.isSuccessful) {
                val server =
                    try {
                        // A body that is not JSON falls back to "" instead of throwing.
                        JSONObject(text).optString("error")
                    } catch (_: Exception) {
                        ""
                    }
                throw UserException(
                    server.ifBlank { "" },
                )
            }
            // A 2xx body with no "token" field leads to the UserException on the next line.
            val token = JSONObject(text).optString("token")
            if (token.isBlank()) throw UserException("Máy chủ không trả phiên đăng nhập.")
            return token
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
