/*
 * Checks the AlvoVo module through RingHostTest: its definition must hold the name, the six event
 * names and each listed function exactly once, and a crash on another thread must come back from
 * consumeNativeCrashLogs labelled with the stage, queue and GATT error set beforehand, then be
 * gone on the next read.
 */
package app.alvovo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlvoVoModuleTest : RingHostTest() {
  @Test
  fun definitionHoldsNameSixEventsAndEveryFunctionOnce() {
    val definition = host.definition
    assertEquals("AlvoVo", definition.name)
    assertEquals(
      listOf("onBindInfoChanged", "onConnectionChange", "onMeasurement", "onRri", "onScanResult", "onWaveform"),
      definition.eventNames.sorted(),
    )
    val names = definition.functions.map { it.name }
    assertEquals(
      setOf(
        "isMeasuring", "setEventQueue", "setGattError", "open", "getBindInfo", "startFindRing", "stopFindRing",
        "startHeartRate", "stopHeartRate", "startBloodOxygen", "stopBloodOxygen", "startTemperature", "stopTemperature",
        "setCrashStage", "hasPermissions", "requestPermissions", "startScan", "stopScan", "connect", "disconnect",
        "isBluetoothEnabled", "isConnected", "getBattery", "getCapabilities", "getVersion", "getBluetoothName",
        "setBluetoothName", "getCollectionPeriod", "setCollectionPeriod", "factoryReset", "restartDevice", "flashLed",
        "measureHeartRate", "measureBloodOxygen", "measureTemperature", "stopMeasure", "checkWearing",
        "setWaveformStreaming", "readHistory", "consumeNativeCrashLogs",
      ),
      names.toSet(),
    )
    // Set equality alone would pass a function registered twice; comparing sizes catches the
    // duplicate.
    assertEquals(names.size, names.toSet().size)
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun crashReportCarriesTheLabelsAndIsConsumedOnce() {
    await("setCrashStage", "ring:measure")
    await("setEventQueue", "queue-7")
    call("setGattError", 133)
    // The exception escapes its own thread, so it reaches the uncaught-exception handler; join
    // waits for that before the logs are read.
    Thread { throw IllegalStateException("boom") }.apply { start(); join() }

    val logs = await("consumeNativeCrashLogs").value as List<Map<String, Any?>>
    assertEquals(1, logs.size)
    assertEquals("[NATIVE] java.lang.IllegalStateException: boom", logs[0]["message"])
    val report = logs[0]["stack"] as String
    // The three labels must appear in this order, one per line; the report is the failure message.
    assertTrue(report, report.contains("stage=ring:measure\nqueue=queue-7\ngattError=133\n"))
    // Reading the logs empties them.
    assertEquals(emptyList<Any>(), await("consumeNativeCrashLogs").value)
  }
}
