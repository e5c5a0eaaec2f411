/*
 * Pins the byte layouts that LmApiDataUtils reads and writes. It covers exercise commands,
 * timestamp scaling, file packets of several content types, two record formats and two-channel
 * audio decoding. le packs numbers little-endian at 8, 4 or 2 bytes each, and packet builds a
 * 21-byte header in front of a payload. Malformed or unknown input is expected to give empty
 * output rather than throw.
 */
package com.lm.sdk.utils

import com.lm.sdk.mode.ExerciseConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LmApiDataUtilsTest {
  private fun le(vararg values: Number, size: Int = 4): ByteArray {
    val buffer = ByteBuffer.allocate(values.size * size).order(ByteOrder.LITTLE_ENDIAN)
    // Each value is narrowed to the chosen width, so at size 2 the value -2 becomes 0xFFFE.
    values.forEach { if (size == 8) buffer.putLong(it.toLong()) else if (size == 4) buffer.putInt(it.toInt()) else buffer.putShort(it.toShort()) }
    return buffer.array()
  }

  /** A file packet: 9 unread bytes, packNum, packSeq, packLength, then the payload. */
  private fun packet(payload: ByteArray, packLength: Int = payload.size) = ByteArray(9) + le(5, 2, packLength) + payload

  @Test
  fun exerciseCommands() {
    val config = ExerciseConfig().apply { totalDuration = 3600; segmentTime = 600 }
    // totalDuration 3600 (0x0E10) and segmentTime 600 (0x0258) appear as four-byte little-endian
    // values at the end. The stop command shares the same first three bytes.
    assertArrayEquals(byteArrayOf(0, 0x44, 0x38, 1, 1, 0, 0x10, 0x0E, 0, 0, 0x58, 0x02, 0, 0), LmApiDataUtils.buildStartExerciseCommand(config))
    assertArrayEquals(byteArrayOf(0, 0x44, 0x38, 3), LmApiDataUtils.buildStopExerciseCommand())
  }

  @Test
  fun timestampThresholds() {
    // bytesToTimestamp takes 1000 as seconds but keeps 3000000000 as milliseconds.
    // bytesToTimestampSmall still scales 3000000000 as seconds and keeps only 100000000000 as
    // milliseconds.
    assertEquals(Date(1_000_000L), LmApiDataUtils.bytesToTimestamp(le(1000, size = 8)))
    assertEquals(Date(3_000_000_000L), LmApiDataUtils.bytesToTimestamp(le(3_000_000_000L, size = 8)))
    assertEquals(Date(3_000_000_000_000L), LmApiDataUtils.bytesToTimestampSmall(le(3_000_000_000L, size = 8)))
    assertEquals(Date(100_000_000_000L), LmApiDataUtils.bytesToTimestampSmall(le(100_000_000_000L, size = 8)))
  }

  @Test
  fun fileContentTypesAndBadPackets() {
    // Six 16-bit values make two accelerometer records of 6 bytes each.
    val records = le(1, -2, 3, 4, 5, 6, size = 2)
    // Type 1 gives one line per record; the 2 extra bytes make no whole record and are dropped.
    assertEquals(
      "packnum:5;packseq:2;accX:1;accY:-2;accZ:3\r\npacknum:5;packseq:2;accX:4;accY:5;accZ:6\r\n",
      LmApiDataUtils.fileContentType(packet(records + byteArrayOf(9, 9)), "1"),
    )
    // Type 6 reads pairs of 4-byte temp and ired values, and -7 keeps its sign.
    assertEquals("packnum:5;packseq:2;temp:3650;ired:-7\r\n", LmApiDataUtils.fileContentType(packet(le(3650, -7)), "6"))
    // 20 bytes cannot hold the 21-byte header.
    assertEquals("", LmApiDataUtils.fileContentType(ByteArray(20), "1"))
    // A declared packLength of 13 against a 12-byte payload gives empty output.
    assertEquals("", LmApiDataUtils.fileContentType(packet(records, packLength = 13), "1"))
    // Type 8 yields no text here; fileContentAudioType decodes it instead.
    assertEquals("", LmApiDataUtils.fileContentType(packet(records), "8"))
  }

  @Test
  fun qingHuaAndType9Rows() {
    val time = le(1_700_000_000L, size = 8)
    // An 8-byte time, three ints, nine shorts and five spare bytes; the spare bytes are too few
    // for a second row.
    val qingHua = LmApiDataUtils.fileContentQingHua(time + le(1, 2, 3) + le(-1, 2, 3, 4, 5, 6, -1, 0, 7, size = 2) + ByteArray(5))
    assertEquals(1, qingHua.size)
    // The first short is read signed (-1) but the seventh unsigned (65535).
    assertEquals(listOf("1", "2", "3", "-1", "2", "3", "4", "5", "6", "65535", "0", "7"), qingHua[0].drop(1))
    val type9 = LmApiDataUtils.fileContentType9(time + le(10, 20, 30, 40, 50, 60) + ByteArray(1))
    // Six ints give two rows of three, each led by a column the test skips, and the lone trailing
    // byte adds no row.
    assertEquals(listOf(listOf("10", "20", "30"), listOf("40", "50", "60")), type9.map { it.drop(1) })
  }

  @Test
  fun audioDecodesBothChannels() {
    // 0x74: channel 0 code 4 -> +7, channel 1 code 7 -> +11; 0x08: channel 0 code 8 at step 9 -> 6, channel 1 code 0 at step 16 -> 13
    val pcm = LmApiDataUtils.fileContentAudioType(ByteArray(21) + byteArrayOf(0x74, 0x08), "8")
    // Two payload bytes give four 16-bit little-endian samples, alternating channel 0 and channel
    // 1.
    assertArrayEquals(byteArrayOf(7, 0, 11, 0, 6, 0, 13, 0), pcm)
    // An unknown type such as X gives an empty array.
    assertEquals(0, LmApiDataUtils.fileContentAudioType(ByteArray(21) + byteArrayOf(0x74), "X").size)
  }
}
