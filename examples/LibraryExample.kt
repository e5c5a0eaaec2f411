/*
 * The library example: calls the ring SDK's data utilities on bytes it makes and prints what
 * they give. Run: mvn -q -Pexample test -Dtest=LibraryExample
 */
import com.lm.sdk.mode.ExerciseConfig
import com.lm.sdk.mode.GoMoreSleep
import com.lm.sdk.utils.LmApiDataUtils
import com.lm.sdk.utils.SleepMergeUtil
import com.lm.sdk.utils.dynamic.BluetoothCommandParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies working Android framework classes on the JVM, such as android.util.Log,
 * which Logger writes through.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
  /**
   * Bytes as two-digit upper-case hex joined by spaces; a Byte formats as 8-bit unsigned, so -20
   * prints as EC, not FFFFFFEC.
   */
  private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }

  @Test
  fun run() {
    // A 1800 s session in 300 s segments, both in seconds as ExerciseConfig takes them.
    val start = LmApiDataUtils.buildStartExerciseCommand(ExerciseConfig().apply { totalDuration = 1800; segmentTime = 300 })
    println("start exercise command: ${hex(start)}")

    // A type-1 packet: 9 header bytes, packNum 1, packSeq 4, packLength 6, one accelerometer record (10, -20, 30).
    val packet = ByteArray(9) + byteArrayOf(1, 0, 0, 0, 4, 0, 0, 0, 6, 0, 0, 0, 10, 0, 0xEC.toByte(), 0xFF.toByte(), 30, 0)
    // Each value in the record is two bytes, lowest first: EC FF is 0xFFEC, which read as a signed
    // 16-bit value is -20.
    print("decoded packet: ${LmApiDataUtils.fileContentType(packet, "1")}")

    val night = 1_704_117_600L
    // Two 3600 s spans with an 1800 s gap; each gives an overview and a stage record whose 60
    // per-minute stages are 3 for the first 20 minutes, then 2.
    val sleep = listOf(night to night + 3600, night + 5400 to night + 9000).flatMap { (from, to) ->
      listOf(
        GoMoreSleep().apply { resType = 0; type = 1; startTs = from; endTs = to; score = 75 },
        GoMoreSleep().apply { resType = 1; startTs = from; endTs = to; stages = ShortArray(60) { if (it < 20) 3 else 2 } },
      )
    }
    // first throws NoSuchElementException unless some record in the result carries MERGED_FLAG as
    // its overview id.
    val merged = SleepMergeUtil.mergeNightSleep(sleep).first { it.sleepOverviewId == SleepMergeUtil.MERGED_FLAG }
    println("merged night: ${merged.startTs}..${merged.endTs} deep=${merged.deepNumMinutes} light=${merged.lightNumMinutes} wake=${merged.wakeNumMinutes} deepRatio=${merged.deepRatio}")

    val frames = byteArrayOf(3, 0x02, 0x10, 0x27, 4, 0x0A, 7, 9, 1)
    for (command in BluetoothCommandParser().parseMultiple(frames)) {
      println("frame type=0x%02X count=%d values=%s".format(command.type, command.count, command.parsedValues))
    }
  }
}
