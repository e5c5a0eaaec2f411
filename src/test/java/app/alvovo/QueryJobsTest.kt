/*
 * Checks the module's one-shot ring queries and settings against the simulated ring: battery,
 * versions, capabilities, Bluetooth name, collection period, factory reset, restart and find-ring.
 * Each test connects, then calls and idles the main looper so that the ring's answer arrives. A
 * ring set out of range answers nothing, which exercises each command's timeout. Expected values
 * come from the ring defaults set up by RingHostTest.
 */
package app.alvovo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueryJobsTest : RingHostTest() {
  @Test
  fun queriesGiveTheRingsValues() {
    // Capability flags are ints on the ring and booleans in the answer; ecg is left unset and
    // reads false.
    ring.capabilities.heartRate = 1
    ring.capabilities.bloodPressureSupport = 1
    ring.charging = true
    connect()
    assertEquals(87, await("getBattery").value)
    assertEquals(mapOf("software" to "2.1.0", "hardware" to "R02"), await("getVersion").value)
    val capabilities = await("getCapabilities").value as Map<*, *>
    assertEquals(true, capabilities["heartRate"])
    assertEquals(false, capabilities["ecg"])
    assertEquals(true, capabilities["bloodPressure"])
    assertEquals(true, capabilities["charging"])
    // collectionInterval echoes the ring's 300-second period.
    assertEquals(300, capabilities["collectionInterval"])
  }

  @Test
  fun queriesNeedAConnectedRing() {
    for (name in listOf("getBattery", "getVersion", "getCapabilities", "getBluetoothName", "factoryReset", "flashLed")) {
      // The command name serves as the assertion message, so a failure shows which command was let
      // through.
      assertEquals(name, "ERR_RING_NOT_CONNECTED", call(name).code)
    }
  }

  @Test
  fun queriesTimeOutWhenTheRingIsSilent() {
    connect()
    ring.inRange = false
    val battery = call("getBattery")
    val version = call("getVersion")
    val capabilities = call("getCapabilities")
    val name = call("getBluetoothName")
    // By 10100 ms, battery has timed out with its own code, and capabilities and name with the
    // generic one. Version has not, and settles only by 12100 ms, so its limit is longer.
    idle(10_100)
    assertEquals("ERR_RING_BATTERY_TIMEOUT", battery.code)
    assertEquals("ERR_RING_CMD_TIMEOUT", capabilities.code)
    assertEquals("ERR_RING_CMD_TIMEOUT", name.code)
    assertFalse(version.settled)
    idle(2_000)
    assertEquals("ERR_RING_CMD_TIMEOUT", version.code)
  }

  @Test
  fun bluetoothNameIsSetAndReadWithinTwentyBytes() {
    connect()
    // The name is trimmed before it is stored, so "  Ring Two " reads back as "Ring Two".
    assertEquals(true, await("setBluetoothName", "  Ring Two ").value)
    assertEquals("Ring Two", await("getBluetoothName").value)
    assertEquals("ERR_RING_NAME_EMPTY", call("setBluetoothName", "   ").code)
    // Seven characters at or above U+0800 take three UTF-8 bytes each, 21 in all, one over the
    // twenty-byte limit.
    assertEquals("ERR_RING_NAME_TOO_LONG", call("setBluetoothName", "\u4e03\u4e2a\u6c49\u5b57\u7684\u540d\u5b57").code)
  }

  @Test
  fun collectionPeriodIsSetAndReadInRangeWhenIdle() {
    connect()
    assertEquals(true, await("setCollectionPeriod", 600).value)
    assertEquals(600, await("getCollectionPeriod").value)
    // 59 and 14401 are refused, while 600 is accepted.
    assertEquals("ERR_RING_PERIOD_RANGE", call("setCollectionPeriod", 59).code)
    assertEquals("ERR_RING_PERIOD_RANGE", call("setCollectionPeriod", 14401).code)
    call("measureHeartRate")
    // The period can be neither set nor read while a measurement runs.
    assertEquals("ERR_RING_BUSY", call("setCollectionPeriod", 900).code)
    assertEquals("ERR_RING_BUSY", call("getCollectionPeriod").code)
  }

  @Test
  fun factoryResetRestoresDefaultsAndRestartDropsTheLink() {
    connect()
    ring.name = "Custom"
    ring.collectionPeriod = 900
    // Reset restores the factory name and period that RingHostTest sets to Ring and 300.
    assertEquals(true, await("factoryReset").value)
    assertEquals("Ring", ring.name)
    assertEquals(300, ring.collectionPeriod)
    assertTrue(await("restartDevice").let { it.settled && it.code == null })
    // The restart drops the link, which then shows up as a failed connection change.
    assertEquals("failed", events("onConnectionChange").last()["state"])
    assertEquals(false, await("isConnected").value)
  }

  @Test
  fun findRingFeedback() {
    connect()
    val flash = call("flashLed")
    // At 500 ms find-ring is on and the call is still pending; by 3500 ms it is off again and the
    // call has settled without error.
    idle(500)
    assertTrue(ring.findRing)
    assertFalse(flash.settled)
    idle(3000)
    assertFalse(ring.findRing)
    assertTrue(flash.settled && flash.code == null)

    // Starting turns on the beeper and blue LED and sets LED mode 0; stopping turns both off and
    // sets mode 2.
    await("startFindRing")
    assertTrue(ring.beeper && ring.blueLed)
    assertEquals(0, ring.ledMode)
    await("stopFindRing")
    assertFalse(ring.beeper || ring.blueLed)
    assertEquals(2, ring.ledMode)
  }
}
