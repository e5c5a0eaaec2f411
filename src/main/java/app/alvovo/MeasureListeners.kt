/*
 * Listeners of measureHeartRate, measureBloodOxygen and measureTemperature. Progress and readings
 * go out as onMeasurement through buildProgressMap, the summary through buildDoneMap with the last
 * positive values, errors through the error maps; RRI and waveforms go to emitRri and
 * emitWaveform. Success, error and stop clear measuring and cancel measureTimeout.
 */
package app.alvovo

import com.lm.sdk.lmApiInter.IBloodOxygenListenerLite
import com.lm.sdk.lmApiInter.IHeartListenerLite
import com.lm.sdk.lmApiInter.ITempListenerLite

/**
 * Ends a run: the busy flag and the measure timer are cleared.
 */
private fun AlvoVoModule.endMeasure() {
  measuring = false
  // Cancelling the pending timer keeps a temperature finish timer from firing after an error or
  // stop already ended the run.
  measureTimeout?.let { mainHandler.removeCallbacks(it) }
  measureTimeout = null
}

/**
 * The list form of a waveform: its String[] rows.
 */
internal fun waveformRows(data: List<*>?): List<Array<String>> = data.orEmpty().filterIsInstance<Array<String>>()

/**
 * Keeps the last positive value of each reading, so the summary sent on success still carries them
 * when the final resultData reports zeros.
 */
internal class HeartRateMeasureListener(private val module: AlvoVoModule) : IHeartListenerLite {
  private var heartRate = 0
  private var hrv = 0
  private var stress = 0
  private var temperature = 0

  override fun progress(progress: Int) {
    // The progress percentage is passed both as the value and as the progress.
    module.emitEventSafely("onMeasurement", module.buildProgressMap("progress:heartRate", progress, 0, progress))
  }

  // Each positive reading is kept and sent as its own event; a zero or negative one is skipped and
  // leaves the kept value alone, so resultData(68, 0, 25, 0) sends heartRate and stress only.
  override fun resultData(heartRate: Int, hrv: Int, stress: Int, temperature: Int) {
    if (heartRate > 0) {
      this.heartRate = heartRate
      module.emitEventSafely("onMeasurement", module.buildProgressMap("heartRate", heartRate, hrv, 0))
    }
    if (hrv > 0) {
      this.hrv = hrv
      module.emitEventSafely("onMeasurement", module.buildProgressMap("hrv", hrv, 0, 0))
    }
    if (stress > 0) {
      this.stress = stress
      module.emitEventSafely("onMeasurement", module.buildProgressMap("stress", stress, 0, 0))
    }
    if (temperature > 0) {
      this.temperature = temperature
      // Temperature comes in hundredths of a degree: 3648 goes out as 36.48.
      module.emitEventSafely("onMeasurement", module.buildProgressMap("temperature", temperature / 100.0, 0, 0))
    }
  }

  override fun success() {
    // The run is ended before the summary goes out, so a handler of that event already sees
    // measuring cleared.
    module.endMeasure()
    module.emitEventSafely("onMeasurement", module.buildDoneMap("heartRate", heartRate, hrv, stress, temperature))
  }

  override fun error(code: Int, message: String?) {
    module.endMeasure()
    module.emitEventSafely("onMeasurement", module.buildErrorMap("heartRate", code, message))
  }

  // A stop ends the run with no event.
  override fun stopHeart() = module.endMeasure()

  override fun rriData(value: Int, count: Int, text: String?) = module.emitRri(value, count, text)

  override fun waveformData(flag: Int, progress: Int, text: String?, data: MutableList<*>?) =
    module.emitWaveform("heartRate", flag, progress, text, waveformRows(data))
}

internal class BloodOxygenMeasureListener(private val module: AlvoVoModule) : IBloodOxygenListenerLite {
  /**
   * Holds the last positive value of resultData's q2 argument, which goes out under the
   * bloodOxygen name.
   */
  private var q2 = 0
  private var heartRate = 0
  private var temperature = 0

  override fun progress(progress: Int) {
    module.emitEventSafely("onMeasurement", module.buildProgressMap("progress:bloodOxygen", progress, 0, progress))
  }

  override fun resultData(heartRate: Int, q2: Int, temperature: Int) {
    if (q2 > 0) {
      this.q2 = q2
      module.emitEventSafely("onMeasurement", module.buildProgressMap("bloodOxygen", q2, 0, 100))
    }
    if (heartRate > 0) {
      this.heartRate = heartRate
      module.emitEventSafely("onMeasurement", module.buildProgressMap("heartRate", heartRate, 0, 100))
    }
    if (temperature > 0) {
      this.temperature = temperature
      module.emitEventSafely("onMeasurement", module.buildProgressMap("temperature", temperature / 100.0, 0, 100))
    }
  }

  override fun success() {
    module.endMeasure()
    // The summary carries q2 as its extra value, with hrv and stress as 0.
    module.emitEventSafely("onMeasurement", module.buildDoneMap("bloodOxygen", heartRate, 0, 0, temperature, q2))
  }

  override fun error(code: Int, message: String?) {
    module.endMeasure()
    module.emitEventSafely("onMeasurement", module.buildErrorMap("bloodOxygen", code, message))
  }

  override fun stopQ2() = module.endMeasure()

  override fun waveformData(flag: Int, progress: Int, text: String?, data: MutableList<*>?) =
    module.emitWaveform("bloodOxygen", flag, progress, text, waveformRows(data))
}

/**
 * testing readings raise progress by 10 (up to 100) and restart a 3 s finish timer, kept in
 * measureTimeout, which ends the run with the last positive reading; resultData ends it at once.
 */
internal class TemperatureMeasureListener(private val module: AlvoVoModule) : ITempListenerLite {
  private var temperature = 0
  /**
   * Counts testing calls: progress is ticks times 10, so the third call shows 30 and the tenth and
   * later show 100.
   */
  private var ticks = 0

  private fun finish(value: Int) {
    module.endMeasure()
    module.emitEventSafely("onMeasurement", module.buildDoneMap("temperature", 0, 0, 0, value))
  }

  override fun testing(value: Int) {
    if (value > 0) {
      temperature = value
    }
    val progress = (++ticks * 10).coerceAtMost(100)
    module.emitEventSafely("onMeasurement", module.buildProgressMap("progress:temperature", progress, 0, progress))
    if (value > 0) {
      module.emitEventSafely("onMeasurement", module.buildProgressMap("temperature", value / 100.0, 0, progress))
    }
    // Each reading cancels the previous finish timer and posts a new one, so the run ends 3 s
    // after the last reading.
    module.measureTimeout?.let { module.mainHandler.removeCallbacks(it) }
    val timer = Runnable {
      module.measureTimeout = null
      // Sends the summary only if no other path cleared measuring before the timer ran.
      if (module.measuring) {
        finish(temperature)
      }
    }
    // Stored so endMeasure, and the next reading, can cancel it.
    module.measureTimeout = timer
    module.mainHandler.postDelayed(timer, 3000L)
  }

  override fun resultData(value: Int) {
    if (value > 0) {
      temperature = value
    }
    // Unlike testing, the final value is sent even when it is not positive, while finish reports
    // the last positive one kept.
    module.emitEventSafely("onMeasurement", module.buildProgressMap("temperature", value / 100.0, 0, 100))
    finish(temperature)
  }

  override fun error(code: Int) {
    module.endMeasure()
    // The temperature error carries only a code, so it gets its own error map.
    module.emitEventSafely("onMeasurement", module.buildTemperatureErrorMap(code))
  }
}
