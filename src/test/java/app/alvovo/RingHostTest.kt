/*
 * Shared base for the module tests. Before each test it resets the simulated ring and fills it
 * with known values, grants the Bluetooth permissions, enables the shadow adapter and creates
 * AlvoVoModule in a ModuleHost bound to a Robolectric activity. Every event the module sends is
 * appended to events in order. Tests call commands, which return a HostPromise that stays pending
 * until idle or await advances the main looper, so delayed ring answers and timeouts fire only
 * then.
 */
package app.alvovo

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import com.lm.sdk.SimulatedRing
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHost
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Hosts AlvoVoModule as Expo does, next to a simulated ring that is set up and in range. */
abstract class RingHostTest {
  companion object {
    const val ADDRESS = "AA:BB:CC:DD:EE:01"
    /**
     * Android's Bluetooth scan and connect runtime permissions plus fine location, all granted
     * before the module is created.
     */
    val PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
  }

  lateinit var host: ModuleHost
  lateinit var activity: Activity
  lateinit var adapter: BluetoothAdapter
  lateinit var device: BluetoothDevice
  /**
   * A getter, so every access reads SimulatedRing.ring afresh.
   */
  val ring get() = SimulatedRing.ring
  lateinit var app: android.app.Application
  /**
   * Holds each event as a name paired with its body, in arrival order; the body may be null.
   */
  val events = ArrayList<Pair<String, Map<String, Any?>?>>()

  @Before
  fun startHost() {
    // The reset comes first so that no value from the previous test survives into this one.
    SimulatedRing.reset()
    // Each test is a new app process: the crash guard installs once per process.
    NativeCrashGuard::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(*PERMISSIONS)
    adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    device = adapter.getRemoteDevice(ADDRESS)
    shadowOf(device).setName("Ring")
    ring.device = device
    ring.advertisement = byteArrayOf(2, 0x01, 0x06, 5, 0x09, 'R'.code.toByte(), 'i'.code.toByte(), 'n'.code.toByte(), 'g'.code.toByte())
    // These are the defaults the tests assert against: battery 87, heart rate 72, HRV 45, stress
    // 30, blood oxygen 98 and temperature 3652 hundredths.
    ring.battery = 87
    ring.softwareVersion = "2.1.0"
    ring.hardwareVersion = "R02"
    ring.name = "Ring"
    ring.collectionPeriod = 300
    // These factory values are the ones a factory reset restores.
    ring.factoryName = "Ring"
    ring.factoryCollectionPeriod = 300
    ring.heartRate = 72
    ring.hrv = 45
    ring.stress = 30
    ring.bloodOxygen = 98
    ring.temperature = 3652
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host = ModuleHost(AlvoVoModule(), app, activity)
    // The listener is set before create so that events sent during creation are recorded too.
    host.eventListener = { name, body -> events.add(name to body) }
    host.create()
  }

  /**
   * Runs every main-looper task due within the next ms milliseconds of simulated time.
   */
  fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  fun call(name: String, vararg args: Any?): HostPromise = host.call(name, *args)

  /** Calls and lets the ring answer. */
  fun await(name: String, vararg args: Any?, ms: Long = 1000): HostPromise = call(name, *args).also { idle(ms) }

  fun connect() {
    val promise = await("connect", ADDRESS)
    // Fails at once if the connect promise is still pending or was rejected after one second;
    // clearing the events afterwards leaves tests only what follows the link.
    check(promise.settled && promise.code == null) { "connect: $promise" }
    events.clear()
  }

  /**
   * The !! assumes every event of that name carries a body.
   */
  fun events(name: String) = events.filter { it.first == name }.map { it.second!! }

  fun measurements() = events("onMeasurement").map { it["type"] }
}
