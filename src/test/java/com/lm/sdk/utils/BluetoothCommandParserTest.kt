package com.lm.sdk.utils

import com.lm.sdk.utils.dynamic.BluetoothCommandParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothCommandParserTest {
  private fun parse(vararg bytes: Int) = BluetoothCommandParser().parseMultiple(ByteArray(bytes.size) { bytes[it].toByte() })
    .map { listOf(it.type, it.count) + it.parsedValues }

  @Test
  fun severalFramesWithAnUnknownTypeDropped() {
    assertEquals(
      listOf(listOf(0x02, 3, 10000), listOf(0x01, 3, 5, 255), listOf(0x0D, 7, 1, 2, 3)),
      parse(3, 0x02, 0x10, 0x27, 2, 0x20, 1, 3, 0x01, 5, 0xFF, 7, 0x0D, 1, 0, 2, 0, 3, 0),
    )
  }

  @Test
  fun truncatedFramesAndZeroLength() {
    // A temperature frame that declares 4 readings but holds 2 is cut to the 2 it has.
    assertEquals(listOf(listOf(0x09, 10, 300, 301)), parse(10, 0x09, 4, 0x2C, 0x01, 0x2D, 0x01))
    // A uint16 frame cut to one payload byte fails and is dropped.
    assertEquals(emptyList<Any>(), parse(3, 0x05, 0x10))
    assertEquals(listOf(listOf(0x01, 2, 7)), parse(2, 0x01, 7, 0, 2, 0x01, 8))
  }
}
