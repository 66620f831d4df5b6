package vn.io.mypc

import android.net.Uri

/** Host trần từ base. */
fun hostOf(base: String): String = Uri.parse(base).host.orEmpty()

/** Cổng từ base; không có thì dùng 18443. */
fun portOf(base: String): Int = Uri.parse(base).port.let { if (it == -1) 18443 else it }
