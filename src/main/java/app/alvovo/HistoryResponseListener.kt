/*
 * Collects readHistory's records into historyBuffer and resolves the read at the end.
 */
package app.alvovo

import com.lm.sdk.lmApiInter.IHistoryListenerLite
import com.lm.sdk.mode.HistoryDataBean

/**
 * Each record becomes a map of its time (epoch seconds) and the readings it has, and re-arms the
 * quiet-window watchdog; the end cancels the watchdog and resolves the records.
 */
internal class HistoryResponseListener(private val module: AlvoVoModule) : IHistoryListenerLite {
  override fun historyData(record: HistoryDataBean) {
    val item = mutableMapOf<String, Any>("timestamp" to record.time)
    record.heartRate?.let { item["heartRate"] = it }
    record.bloodOxygen?.let { item["bloodOxygen"] = it }
    record.temperature?.let { item["temperature"] = it / 100.0 }
    record.steps?.let { item["steps"] = it }
    module.historyBuffer.add(item)
    module.armHistoryWatchdog()
  }

  override fun historyEnd() {
    module.cancelHistoryWatchdog()
    module.historyPromise?.resolve(module.historyBuffer.toList())
    module.historyPromise = null
  }
}
