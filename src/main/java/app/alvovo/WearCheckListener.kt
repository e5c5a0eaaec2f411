/*
 * The wear check's listener and its 25 s timeout, both settling checkWearing once through
 * finishWearCheck.
 */
package app.alvovo

import android.os.Handler
import com.lm.sdk.lmApiInter.IHeartListenerLite
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A heart rate of 25 to 220 resolves worn (OK), error code 0 NOT_WORN, any other error or a stop
 * INDETERMINATE; RRI and waveform data still go out while the check runs.
 */
internal class WearCheckListener(
  private val done: AtomicBoolean,
  private val handler: Handler,
  private val module: AlvoVoModule,
  private val promise: Promise,
) : IHeartListenerLite {
  override fun resultData(heartRate: Int, hrv: Int, stress: Int, temperature: Int) {
    if (heartRate in 25..220) {
      module.finishWearCheck(done, handler, promise, true, heartRate, "OK")
    }
  }

  override fun error(code: Int, message: String?) {
    module.finishWearCheck(done, handler, promise, false, 0, if (code == 0) "NOT_WORN" else "INDETERMINATE")
  }

  override fun stopHeart() = module.finishWearCheck(done, handler, promise, false, 0, "INDETERMINATE")

  override fun progress(progress: Int) = Unit

  override fun success() = Unit

  override fun rriData(value: Int, count: Int, text: String?) = module.emitRri(value, count, text)

  override fun waveformData(flag: Int, progress: Int, text: String?, data: MutableList<*>?) =
    module.emitWaveform("heartRate", flag, progress, text, waveformRows(data))
}

internal class WearCheckTimeoutTask(
  private val done: AtomicBoolean,
  private val handler: Handler,
  private val module: AlvoVoModule,
  private val promise: Promise,
) : Runnable {
  override fun run() = module.finishWearCheck(done, handler, promise, false, 0, "TIMEOUT")
}
