/*
 * Drives AlvoVoModule's permission, scan, connect, open and bind-info calls against the simulated
 * ring, idling the main looper to let posted work and timers run; each test checks the promise's
 * value or error code and the events sent.
 */
package app.alvovo

import android.Manifest
import android.provider.Settings
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest : RingHostTest() {
  @Test
  fun permissionsGrantedOrMissingAskedAndAnswered() {
    assertEquals(true, await("hasPermissions").value)
    assertEquals(true, await("requestPermissions").value)
    // Denying one permission is enough for both calls to answer false.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals(false, await("hasPermissions").value)
    assertEquals(false, await("requestPermissions").value)
  }

  @Test
  fun scanReportsTheRingUntilStopped() {
    // startScan settles at once; results arrive later on the looper.
    assertTrue(call("startScan").settled)
    idle(1500)
    assertEquals(mapOf("name" to "Ring", "address" to ADDRESS, "rssi" to -60), events("onScanResult").single())
    await("stopScan")
    // After stopScan, a further 3 s brings no second result.
    idle(3000)
    assertEquals(1, events("onScanResult").size)
  }

  @Test
  fun scanRefusalsAndUnknownDevices() {
    shadowOf(adapter).setEnabled(false)
    assertEquals(false, await("isBluetoothEnabled").value)
    assertEquals("ERR_BLUETOOTH_OFF", call("startScan").code)
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
    assertEquals("ERR_RING_PERMISSION", call("startScan").code)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
    // Only a flags record, type 0x01, with no name, so the ring is not reported.
    ring.advertisement = byteArrayOf(2, 0x01, 0x06)
    call("startScan")
    idle(3000)
    assertTrue(events("onScanResult").isEmpty())
  }

  @Test
  fun connectThenDisconnect() {
    val promise = call("connect", ADDRESS)
    idle(1000)
    assertEquals(listOf("connecting", "connected"), events("onConnectionChange").map { it["state"] })
    // Settled with no error code means it resolved.
    assertTrue(promise.settled && promise.code == null)
    assertEquals(true, await("isConnected").value)
    assertEquals(false, call("isMeasuring").value)
    call("disconnect")
    // The disconnected event is already there before any idling.
    assertEquals("disconnected", events("onConnectionChange").last()["state"])
    idle(1000)
    assertEquals(false, await("isConnected").value)
  }

  @Test
  fun connectFailures() {
    assertEquals("ERR_RING_ADDRESS", call("connect", "not-an-address").code)
    ring.inRange = false
    val promise = call("connect", ADDRESS)
    // 19 s is inside the 20 s connect deadline; 1.5 s more passes it and ConnectTimeoutTask
    // rejects.
    idle(19_000)
    assertFalse(promise.settled)
    idle(1_500)
    assertEquals("ERR_RING_CONNECT_TIMEOUT", promise.code)
  }

  @Test
  fun secondConnectSupersedesTheFirstAndSwitchingRingsResetsTheOldLink() {
    ring.inRange = false
    val first = call("connect", ADDRESS)
    ring.inRange = true
    // The first connect is still waiting, out of range, when the second starts, and it is rejected
    // as superseded.
    val second = await("connect", ADDRESS)
    assertEquals("ERR_RING_CONNECT_SUPERSEDED", first.code)
    assertTrue(second.settled && second.code == null)
    events.clear()
    // Waits 2000 ms, past the 1.5 s delay after a ring switch, and an address other than the
    // ring's fails with ERR_RING_CONNECT.
    val other = await("connect", "AA:BB:CC:DD:EE:02", ms = 2000)
    assertEquals("ERR_RING_CONNECT", other.code)
    assertEquals(listOf("failed", "connecting", "failed"), events("onConnectionChange").map { it["state"] })
  }

  @Test
  fun openStartsBluetoothSettingsOrNeedsAnActivity() {
    assertTrue(await("open").let { it.settled && it.code == null })
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    // Created without an activity, so open has nothing to start the settings screen from.
    val headless = ModuleHost(AlvoVoModule(), app)
    headless.create()
    assertEquals("ERR_NO_ACTIVITY", headless.call("open").code)
  }

  @Test
  fun bindInfoIsKeptAndSent() {
    ring.capabilities.heartRate = 1
    // No bind info before any connect.
    assertNull(await("getBindInfo").value)
    await("connect", ADDRESS)
    val info = await("getBindInfo").value as Map<*, *>
    // The trailing ", " pins the whole value, so heartRate=10 would not match.
    assertTrue(info["raw"].toString().contains("heartRate=1, "))
    assertTrue(info["raw"].toString().contains("battery=87, "))
    // The same map went out once as onBindInfoChanged.
    assertEquals(info, events("onBindInfoChanged").single())
  }
}
