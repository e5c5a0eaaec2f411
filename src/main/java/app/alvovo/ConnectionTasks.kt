/*
 * The permission answer and the timers of a connect: requestPermissions' result listener, the
 * 20 s connect deadline and the 1.5 s delay after a ring switch.
 */
package app.alvovo

import com.lm.sdk.utils.BLEUtils
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise

/**
 * Resolves requestPermissions with true only when every asked permission came back granted.
 */
internal class PermissionsResultListener(private val promise: Promise) : PermissionsResponseListener {
  override fun onResult(result: Map<String, PermissionsResponse>) {
    promise.resolve(result.values.all { it.status == PermissionsStatus.GRANTED })
  }
}

/**
 * Empties the connect slot when no outcome arrived in time: the timer and the SDK connecting
 * flag are cleared and the waiting caller is rejected.
 */
internal class ConnectTimeoutTask(private val module: AlvoVoModule) : Runnable {
  override fun run() {
    module.connectTimeout = null
    BLEUtils.setConnecting(false)
    module.connectPromise?.reject("ERR_RING_CONNECT_TIMEOUT", "戒指连接超时，请靠近戒指后重试", null)
    module.connectPromise = null
  }
}

/**
 * Ends the reset window of a ring switch, so a later failure of the new link is taken as a
 * failure again instead of the reset of the old one.
 */
internal class ReconnectDelayTask(private val module: AlvoVoModule) : Runnable {
  override fun run() {
    module.resetting = false
  }
}
