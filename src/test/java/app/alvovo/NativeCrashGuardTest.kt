/*
 * Checks that NativeCrashGuard records uncaught exceptions and past process exits as files under
 * filesDir/crash, and that readCrashLogs hands each report out once. The guard is a process-wide
 * INSTANCE that installs only once. For that reason newProcess clears its private static
 * initialized flag by reflection before each test, and again inside a test to act out a restart.
 * Exit reports are written asynchronously after install, so that test polls the crash folder
 * before it reads.
 */
package app.alvovo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeCrashGuardTest {
  private val app = RuntimeEnvironment.getApplication()
  private val guard = NativeCrashGuard.INSTANCE

  @Before
  fun newProcess() {
    // Clearing the flag lets install run its setup again in the same JVM.
    NativeCrashGuard::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
  }

  /**
   * Throws on a fresh thread and joins it, so the uncaught handler has run before the logs are
   * read.
   */
  private fun crash(message: String) = Thread { throw RuntimeException(message) }.apply { start(); join() }

  @Test
  fun uncaughtExceptionIsReportedOnceWithTheNativePrefix() {
    guard.install(app)
    crash("boom")
    val logs = guard.readCrashLogs(app)
    assertEquals(listOf("[NATIVE] java.lang.RuntimeException: boom"), logs.map { it["message"] })
    // Reading consumes the reports, so a second read is empty.
    assertEquals(emptyList<Any>(), guard.readCrashLogs(app))
  }

  @Test
  fun pastExitsAreReportedOnce() {
    val exit = ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setTimestamp(1_700_000_000_000L)
      .setReason(ApplicationExitInfo.REASON_ANR).setDescription("input timeout").build()
    shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(exit)
    guard.install(app)
    val dir = File(app.filesDir, "crash")
    // Waits up to 5 s, in 100 ms steps, for the first report file, then 300 ms more for the
    // writing to finish.
    for (i in 0 until 50) if (dir.list().isNullOrEmpty()) Thread.sleep(100)
    Thread.sleep(300)
    val logs = guard.readCrashLogs(app)
    assertEquals(listOf("[EXIT] ANR: input timeout"), logs.map { it["message"] })
    // occurredAt is the exit's own timestamp, not the time it was read.
    assertEquals(1_700_000_000_000L, logs[0]["occurredAt"])
    newProcess()
    // The same exit, seen again after a restart, must not be reported twice.
    guard.install(app)
    Thread.sleep(500)
    assertEquals(emptyList<Any>(), guard.readCrashLogs(app))
  }

  @Test
  fun moreThanFiveReportsArePrunedToTheNewest() {
    val dir = File(app.filesDir, "crash").apply { mkdirs() }
    // Six older files plus the new crash make seven. The five newest survive, oldest first, so the
    // files ending 001 and 002 are dropped.
    for (ts in 1_000_000_000_001L..1_000_000_000_006L) File(dir, "native-crash-$ts.log").writeText("message=[OLD] $ts\n")
    guard.install(app)
    crash("newest")
    assertEquals(
      listOf("[OLD] 1000000000003", "[OLD] 1000000000004", "[OLD] 1000000000005", "[OLD] 1000000000006", "[NATIVE] java.lang.RuntimeException: newest"),
      guard.readCrashLogs(app).map { it["message"] },
    )
  }
}
