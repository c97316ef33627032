package com.telvevio.tv.premium

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

/** When the Premium reminder may show: the session start and the stored time of the last one. */
class NagPolicy(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("sable_nag", Context.MODE_PRIVATE)
    /**
     * Counted from boot and including deep sleep, so it is unaffected by wall-clock changes but
     * restarts on reboot.
     */
    val openedAt: Long = SystemClock.elapsedRealtime()
}
