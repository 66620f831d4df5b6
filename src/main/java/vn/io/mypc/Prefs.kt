/*
 * Stores the chosen device's id, name, host and port, a session token and per-device passwords in
 * one private SharedPreferences file, and each setter writes through apply() without waiting.
 * remember copies a discovered device into these fields. lanBase and remoteBase then build base
 * URLs from the stored values.
 */
package vn.io.mypc

import android.content.Context
import android.content.SharedPreferences

/** Persisted app state: last-used device and address, session token and per-device passwords. */
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("", Context.MODE_PRIVATE)

    var deviceId: String
        get() = prefs.getString("deviceId", "") ?: ""
        set(v) = prefs.edit().putString("deviceId", v).apply()
    var deviceName: String
        get() = prefs.getString("deviceName", "") ?: ""
        set(v) = prefs.edit().putString("deviceName", v).apply()
    var host: String
        get() = prefs.getString("host", "") ?: ""
        set(v) = prefs.edit().putString("host", v).apply()
    /**
     * When no port has been saved, 18443 is returned.
     */
    var port: Int
        get() = prefs.getInt("port", 18443)
        set(v) = prefs.edit().putInt("port", v).apply()

    fun password(id: String): String = prefs.getString("" + id, "") ?: ""
    fun savePassword(id: String, password: String) {
        prefs.edit().putString("" + id, password).apply()
    }
    fun clearPassword(id: String) {
        prefs.edit().remove("" + id).apply()
    }
    /** Drops the session token and the saved password of the current device. */
    fun clearSession() {
        // The password key is built from deviceId as it reads now, so this must run before
        // deviceId changes or another device's password is removed.
        prefs.edit().remove("token").remove("" + deviceId).apply()
    }

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    fun remember(found: Found) {
        deviceId = found.id; deviceName = found.name
        host = found.host; port = found.port
    }

    fun lanBase(): String =
        if (host.isBlank()) "" else "http://$host:$port"

    /**
     * Gives "" when no device id is stored; otherwise the id follows "/d/".
     */
    fun remoteBase(): String =
        if (deviceId.isBlank()) "" else "https://relay.example".trimEnd(*charArrayOf()) + "/d/" + deviceId
}
