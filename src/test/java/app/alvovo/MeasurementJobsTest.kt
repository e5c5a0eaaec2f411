/*
 * Drives the module's measurement commands against the simulated ring and checks the
 * onMeasurement, onRri and onWaveform events they produce. Each test connects through
 * RingHostTest, starts a job with call, then advances the main looper with idle so that the ring's
 * ticks and final answer run; 7000 ms is enough for a run to finish. Two command forms are
 * covered. measureX and stopMeasure emit done:X and error:X with decimal values, while startX and
 * stopX emit X:done with raw integers. Busy, not-connected, not-worn and charging refusals,
 * silent-ring timeouts and history reads are pinned too.
 */
package app.alvovo

import com.lm.sdk.mode.HistoryDataBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementJobsTest : RingHostTest() {
  /**
   * Returns the newest onMeasurement event of this type; last throws when none matches, so a
   * missing event fails the test.
   */
  private fun last(type: String) = events("onMeasurement").last { it["type"] == type }

  @Test
  fun heartRateEndsWithTheRingsValues() {
    connect()
    // The promise settles as soon as the run starts; the readings arrive later as events, not as
    // the promise's value.
    assertTrue(call("measureHeartRate").settled)
    // Only one job runs at a time, so a second measurement while heart rate runs is refused at
    // once.
    assertEquals("ERR_RING_BUSY", call("measureBloodOxygen").code)
    idle(7000)
    assertEquals("progress:heartRate", measurements().first())
    val done = events("onMeasurement").last()
    assertEquals("done:heartRate", done["type"])
    assertEquals(72.0, done["value"])
    assertEquals(45.0, done["hrv"])
    assertEquals(30.0, done["stress"])
    // The ring reports temperature in hundredths, so 3652 becomes 36.52 in this form.
    assertEquals(36.52, done["temperature"])
    // Once the run is done the ring is free, and a new run settles at once.
    assertTrue(call("measureHeartRate").settled)
  }

  @Test
  fun heartRateRefusalsErrorsAndStop() {
    assertEquals("ERR_RING_NOT_CONNECTED", call("measureHeartRate").code)
    connect()
    ring.worn = false
    await("measureHeartRate")
    // A ring off the finger ends in an error event with reason NOT_WORN rather than a rejected
    // promise.
    assertEquals("NOT_WORN", last("error:heartRate")["reason"])
    ring.worn = true
    call("measureHeartRate")
    idle(2000)
    // Stopping two seconds in must suppress the done event, even after the time a full run needs.
    await("stopMeasure")
    idle(7000)
    assertFalse(measurements().contains("done:heartRate"))
    assertTrue(call("measureHeartRate").settled)
  }

  @Test
  fun bloodOxygenAndTemperature() {
    connect()
    call("measureBloodOxygen")
    idle(7000)
    assertEquals(98.0, last("done:bloodOxygen")["value"])
    call("measureTemperature")
    idle(7000)
    assertEquals(36.52, last("done:temperature")["value"])
    // Without a final reading the ring gives only interim readings of 3610. At 5200 ms the newest
    // done event is still the earlier 36.52, and by 8200 ms the run finishes with 36.1.
    ring.temperatureFinalReading = false
    ring.temperature = 3610
    call("measureTemperature")
    idle(5200)
    assertEquals(36.52, last("done:temperature")["value"])
    idle(3000)
    assertEquals(36.1, last("done:temperature")["value"])
    ring.charging = true
    await("measureTemperature")
    assertEquals("CHARGING", last("error:temperature")["reason"])
  }

  @Test
  fun startStopForm() {
    connect()
    call("startHeartRate")
    assertEquals("ERR_RING_BUSY", call("startBloodOxygen").code)
    idle(7000)
    // The start form reports raw integers: 72, not 72.0.
    assertEquals(72, last("heartRate:done")["heartRate"])
    call("startHeartRate")
    idle(2000)
    await("stopHeartRate")
    idle(7000)
    // The stopped second run adds no heartRate:done, so the count stays at the first run's one.
    assertEquals(1, measurements().count { it == "heartRate:done" })
    call("startBloodOxygen")
    idle(7000)
    assertEquals(98, last("bloodOxygen:done")["q2"])
    ring.temperatureFinalReading = false
    call("startTemperature")
    // Repeating the same start while it runs is refused too.
    assertEquals("ERR_RING_BUSY", call("startTemperature").code)
    idle(5200)
    assertFalse(measurements().contains("temperature:done"))
    idle(3000)
    // Temperature stays in hundredths here: 3652, not 36.52.
    assertEquals(3652, last("temperature:done")["bodyTemperature"])
  }

  @Test
  fun aLaterStartRunReportsOnlyItsOwnValues() {
    connect()
    call("startHeartRate")
    idle(7000)
    // The second run must report 72, 0, 0 rather than carry over 45 and 30 from the first run.
    ring.hrv = 0
    ring.stress = 0
    call("startHeartRate")
    idle(7000)
    assertEquals(listOf(72, 0, 0), last("heartRate:done").let { listOf(it["heartRate"], it["hrv"], it["stress"]) })
    call("startTemperature")
    idle(7000)
    // Likewise, a temperature of 0 must come through as 0, not as the earlier 3652.
    ring.temperature = 0
    call("startTemperature")
    idle(7000)
    assertEquals(0, last("temperature:done")["bodyTemperature"])
  }

  @Test
  fun checkWearing() {
    assertEquals(mapOf("connected" to false, "wearing" to false, "reason" to "RING_NOT_CONNECTED"), await("checkWearing").value)
    connect()
    // A worn ring is checked by taking a heart-rate reading, so the answer needs up to 7000 ms and
    // carries heartRate 72.
    assertEquals(mapOf("connected" to true, "wearing" to true, "reason" to "OK", "heartRate" to 72), await("checkWearing", ms = 7000).value)
    ring.worn = false
    assertEquals(mapOf("connected" to true, "wearing" to false, "reason" to "NOT_WORN"), await("checkWearing").value)
    call("measureHeartRate")
    // During a measurement the answer is MEASURING straight away, with no idle needed.
    assertEquals("MEASURING", (call("checkWearing").value as Map<*, *>)["reason"])
    await("stopMeasure")
    ring.inRange = false
    val silent = call("checkWearing")
    // A silent ring has no answer at 24000 ms but settles TIMEOUT by 25100 ms, so the limit lies
    // between the two.
    idle(24_000)
    assertFalse(silent.settled)
    idle(1_100)
    assertEquals("TIMEOUT", (silent.value as Map<*, *>)["reason"])
  }

  @Test
  fun waveformAndRriStreamOnlyWhenEnabled() {
    // The RRI and waveform data are set up front but must not be emitted until streaming is turned
    // on.
    ring.rri = intArrayOf(812, 790)
    ring.waveform = arrayOf(intArrayOf(120, 3, -1, 9))
    connect()
    call("measureHeartRate")
    idle(7000)
    assertTrue(events("onRri").isEmpty() && events("onWaveform").isEmpty())
    assertEquals(true, await("setWaveformStreaming", true, 0).value)
    call("measureHeartRate")
    idle(7000)
    assertEquals(listOf(812, 790), events("onRri").first()["intervals"])
    // The row's four columns come out keyed green, accX, accY and accZ, in that order.
    assertEquals(listOf(mapOf("green" to 120, "accX" to 3, "accY" to -1, "accZ" to 9)), events("onWaveform").first()["samples"])
  }

  @Test
  fun historyReadsRecordsAfterTheStartTime() {
    ring.history.add(HistoryDataBean(1_000, 60, null, null, null))
    ring.history.add(HistoryDataBean(2_000, 70, 97, 3640, null))
    ring.history.add(HistoryDataBean(3_000, null, null, null, 1200))
    connect()
    // Only records newer than 1500 come back. The one at 1000 is skipped, null fields are left out
    // of each map, and 3640 becomes 36.4.
    val read = call("readHistory", 1_500)
    assertEquals("ERR_RING_BUSY", call("readHistory", null).code)
    idle(1000)
    assertEquals(
      listOf(
        mapOf<String, Any>("timestamp" to 2_000L, "heartRate" to 70, "bloodOxygen" to 97, "temperature" to 36.4),
        mapOf<String, Any>("timestamp" to 3_000L, "steps" to 1200),
      ),
      read.value,
    )
    ring.inRange = false
    val silent = call("readHistory", null)
    // A silent ring settles with an empty list, not an error, somewhere between 19000 and 20100
    // ms.
    idle(19_000)
    assertFalse(silent.settled)
    idle(1_100)
    assertEquals(emptyList<Any>(), silent.value)
  }
}
