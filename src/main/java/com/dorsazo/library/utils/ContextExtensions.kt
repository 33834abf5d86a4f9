/*
 * Adds a Context extension that registers a broadcast receiver on any API level.
 */
package com.dorsazo.library.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

/** Registers a BroadcastReceiver, passing the export flag on API 33 and above. **/
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver?,
    filter: IntentFilter,
    exported: Boolean = true
) {
    // From API 33 the flag overload is used, and because exported defaults to true, callers that
    // omit it get RECEIVER_EXPORTED.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(
            receiver,
            filter,
            if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
        )
        return
    }
    // Below API 33 the plain overload takes no flag, so exported has no effect.
    registerReceiver(receiver, filter)
}
