/*
 * The start: does the Expo host's part for AlvoVoModule under Robolectric (the Android host) and
 * prints each answer and event. Run: mvn -q -Pexample test -Dtest=StartExample
 */
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.os.Looper
import app.alvovo.AlvoVoModule
import com.lm.sdk.SimulatedRing
import com.lm.sdk.mode.HistoryDataBean
import expo.modules.kotlin.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // Granting these lets hasPermissions answer true and keeps startScan from rejecting with
    // ERR_RING_PERMISSION; enabling the adapter below keeps it from ERR_BLUETOOTH_OFF.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)

    // The simulated ring.
    val ring = SimulatedRing.ring
    ring.device = adapter.getRemoteDevice("C0:FF:EE:00:00:01").also { shadowOf(it).setName("Ring") }
    // A BLE advertising record in length-type-data form: 5 counts the type byte 0x09, a complete
    // local name, and the four letters of the name.
    ring.advertisement = byteArrayOf(5, 0x09, 'R'.code.toByte(), 'i'.code.toByte(), 'n'.code.toByte(), 'g'.code.toByte())
    ring.battery = 64
    ring.softwareVersion = "1.4.2"
    ring.hardwareVersion = "HW-3"
    ring.heartRate = 68
    ring.hrv = 52
    ring.stress = 25
    // Hundredths of a degree: the measure listeners divide by 100, so this reading goes out as
    // 36.48.
    ring.temperature = 3648
    ring.history.add(HistoryDataBean(1_765_000_000L, 61, 97, 3630, 420))

    // setup drives the activity to resumed; without an activity, open would reject with
    // ERR_NO_ACTIVITY.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val host = ModuleHost(AlvoVoModule(), app, activity)
    host.eventListener = { name, body -> println("event  $name $body") }
    host.create()

    for (call in listOf(listOf("hasPermissions"), listOf("startScan"), listOf("connect", "C0:FF:EE:00:00:01"), listOf("getBattery"),
      listOf("getVersion"), listOf("measureHeartRate"), listOf("readHistory", 0), listOf("disconnect"), listOf("consumeNativeCrashLogs"))) {
      // The first element names the function and the rest are spread as its arguments.
      val promise = host.call(call[0] as String, *call.drop(1).toTypedArray())
      // Scan results arrive on the main looper, so 1.5 s of idling lets the ring be found before
      // stopScan ends the scan.
      if (call[0] == "startScan") shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)).also { host.call("stopScan") }
      // Idling the main looper runs the handlers and timers each call posted before its promise is
      // printed.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(if (call[0] == "measureHeartRate") 7 else 2))
      println("call   ${call.joinToString(" ")} -> $promise")
    }
  }
}
