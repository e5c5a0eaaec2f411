/*
 * Answers and timers of the capabilities, version and flashLed calls.
 */
package app.alvovo

import com.lm.sdk.LmAPILite
import com.lm.sdk.lmApiInter.IBindConnectRefreshListenerLite
import com.lm.sdk.lmApiInter.IVersionListenerLite
import com.lm.sdk.mode.SystemControlLiteBean
import expo.modules.kotlin.Promise
import kotlin.jvm.internal.Ref

/**
 * The APP_CONNECT answer settles getCapabilities through onCapabilities.
 */
internal class CapabilitiesResponseListener(private val module: AlvoVoModule) : IBindConnectRefreshListenerLite {
  override fun appBind(bean: SystemControlLiteBean?) = Unit

  override fun appConnect(bean: SystemControlLiteBean?) {
    module.onCapabilities(bean)
  }

  override fun appRefresh(bean: SystemControlLiteBean?) = Unit
}

/**
 * The first reply fills the software version (and the hardware one when it has it); a second
 * GET_VERSION(false) then fills what the first left empty, cancels the timeout and resolves.
 */
internal class VersionResponseListener(
  private val hardware: Ref.ObjectRef<String>,
  private val firmware: Ref.ObjectRef<String>,
  private val module: AlvoVoModule,
) : IVersionListenerLite {
  override fun version(software: String?, hardwareVersion: String?) {
    firmware.element = software.orEmpty()
    if (!hardwareVersion.isNullOrEmpty()) {
      hardware.element = hardwareVersion
    }
    LmAPILite.GET_VERSION(false) { software2, hardware2 ->
      if (!hardware2.isNullOrEmpty()) {
        hardware.element = hardware2
      }
      if (firmware.element.isEmpty() && !software2.isNullOrEmpty()) {
        firmware.element = software2
      }
      module.versionTimeout?.let { module.mainHandler.removeCallbacks(it) }
      module.versionTimeout = null
      module.versionPromise?.resolve(mapOf("software" to firmware.element, "hardware" to hardware.element))
      module.versionPromise = null
    }
  }
}

/**
 * Resolves whatever version arrived before the deadline, or rejects when nothing did.
 */
internal class VersionTimeoutTask(
  private val module: AlvoVoModule,
  private val hardware: Ref.ObjectRef<String>,
  private val firmware: Ref.ObjectRef<String>,
) : Runnable {
  override fun run() {
    module.versionTimeout = null
    if (firmware.element.isNotEmpty() || hardware.element.isNotEmpty()) {
      module.versionPromise?.resolve(mapOf("software" to firmware.element, "hardware" to hardware.element))
    } else {
      module.versionPromise?.reject("ERR_RING_CMD_TIMEOUT", "查询版本超时", null)
    }
    module.versionPromise = null
  }
}

/**
 * Turns the find-ring feedback off again and resolves flashLed.
 */
internal class FindRingStopTask(private val module: AlvoVoModule, private val promise: Promise) : Runnable {
  override fun run() {
    module.tryFindRingFeedback(false)
    promise.resolve(null)
  }
}
