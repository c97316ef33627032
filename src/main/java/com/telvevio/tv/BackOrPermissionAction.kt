package com.telvevio.tv

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.telvevio.tv.ui.components.ToastState
import com.telvevio.tv.update.UpdateViewModel

// Back-press handler (classId 0) and the install-permission button action (otherwise).
internal class BackOrPermissionAction(private val first:Any, private val second:Any, private val state: MutableState<*>, private val classId: Int) :
    () -> Unit {
    override fun invoke() {
        when(classId){
            0x00 -> {

                val activity = first as MainActivity
                // Back = navigate one level; when there's nothing left to pop, a double-press of
                // back exits the app (first press shows a hint, the window expires if you linger).
                if (!activity.nav.back()) {
                    // Uptime is monotonic, so wall-clock changes can't open or close the exit
                    // window.
                    val now = SystemClock.uptimeMillis()
                    val pressState = state as MutableLongState
                    // A second press within 2,000 ms of the recorded one exits. The stored time
                    // only changes on a press that shows the hint.
                    if (now - pressState.longValue < 2_000) {
                        activity.finish()
                    } else {
                        pressState.longValue = now
                        (second as ToastState).show("Press Back again to exit")
                    }
                }
            }
            else ->{

                // The flag records that the permission settings were already opened once.
                @Suppress("UNCHECKED_CAST")
                val settingsOpened = state as MutableState<Boolean>
                val model = first as UpdateViewModel
                // Once settings have been opened, later taps only retry, so the user isn't sent
                // back to settings.
                if (settingsOpened.value) {
                    model.retryAfterPermission()
                } else {
                    // The flag is set before the attempt, so it is set even when settings fail to
                    // open.
                    settingsOpened.value = true
                    if (!model.openInstallPermissionSettings(second as Context)) {
                        model.retryAfterPermission()  // settings couldn't be opened → just retry
                    }
                }}

        }

    }

}
