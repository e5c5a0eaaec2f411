/*
 * Checks SleepMergeUtil.mergeNightSleep, which joins the overview and stage records of one night
 * into a merged pair appended after the input. overview and stages build the two record kinds,
 * told apart by resType 0 and 1, with one stage value per minute. The tests cover a night with a
 * gap, a nap inside a night, a daytime record and a night grouped at a negative hour offset.
 */
package com.lm.sdk.utils

import com.lm.sdk.mode.GoMoreSleep
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SleepMergeUtilTest {
  /** 2024-01-01 22:00 at GMT+8, in epoch seconds. */
  private val night = 1_704_117_600L

  private fun overview(start: Long, end: Long, wakeTimes: Int, score: Int) = GoMoreSleep().apply {
    resType = 0; type = 1; startTs = start; endTs = end; this.wakeTimes = wakeTimes; this.score = score; sleepScore = score.toFloat()
  }

  private fun stages(start: Long, end: Long, vararg values: Short) = GoMoreSleep().apply {
    resType = 1; startTs = start; endTs = end; this.stages = values
  }

  @Test
  fun twoOverviewsOfOneNightAreMergedOnce() {
    val data = listOf(
      overview(night, night + 3600, 1, 70),
      stages(night, night + 3600, *(ShortArray(30) { 3 } + ShortArray(30) { 2 })),
      overview(night + 7200, night + 10800, 2, 80),
      stages(night + 7200, night + 10800, *ShortArray(60) { 1 }),
    )
    // The four inputs are kept, and the merged overview and stages follow at indices 4 and 5.
    val result = SleepMergeUtil.mergeNightSleep(data)
    assertEquals(6, result.size)
    val merged = result[4]
    assertEquals(SleepMergeUtil.MERGED_FLAG, merged.sleepOverviewId)
    // The merged night runs from the first start to the second end: 10800 s, or 180 one-minute
    // epochs.
    assertEquals(listOf(night, night + 10800, 180L), listOf(merged.startTs, merged.endTs, merged.numEpochs.toLong()))
    // The 60-minute gap counts as wake. That gives 30 deep (3), 30 light (2), 60 REM (1) and 60
    // wake, and the total sleep of 120 leaves wake out.
    assertEquals(listOf(30, 30, 60, 60, 120), listOf(merged.deepNumMinutes, merged.lightNumMinutes, merged.remNumMinutes, merged.wakeNumMinutes, merged.totalSleepTime))
    // Ratios are in ten-thousandths and cut rather than rounded, so 30/180 gives 1666 and 60/180
    // gives 3333.
    assertEquals(listOf(1666, 1666, 3333, 3333), listOf(merged.deepRatio, merged.lightRatio, merged.remRatio, merged.wakeRatio))
    // Wake counts add up (1 + 2 = 3), while the score is the second overview's 80, not the first's
    // 70.
    assertEquals(listOf(3, 80), listOf(merged.wakeTimes, merged.score))
    assertEquals(80f, merged.sleepScore)
    val stageRecord = result[5]
    assertEquals(1, stageRecord.resType)
    // The stages share one timeline: index 59 is the first part's last minute, 60 is gap filled
    // with 0, and 179 is the second part's last minute.
    assertArrayEquals(shortArrayOf(3, 2, 0, 1), shortArrayOf(stageRecord.stages[0], stageRecord.stages[59], stageRecord.stages[60], stageRecord.stages[179]))

    // Merging the output again adds no second merged pair.
    assertEquals(6, SleepMergeUtil.mergeNightSleep(result).size)
  }

  @Test
  fun aNestedNapDoesNotCutTheNightShort() {
    val data = listOf(
      overview(night, night + 14_400, 1, 70),
      stages(night, night + 14_400, *ShortArray(240) { 2 }),
      overview(night + 3600, night + 5400, 0, 60),
      stages(night + 3600, night + 5400, *ShortArray(30) { 3 }),
    )
    val merged = SleepMergeUtil.mergeNightSleep(data)[4]
    // The nap ends at +5400, yet the night still ends at +14400.
    assertEquals(listOf(night, night + 14_400), listOf(merged.startTs, merged.endTs))
    // The nap's 30 deep minutes replace light ones, leaving 240 - 30 = 210 light with the total
    // still 240.
    assertEquals(listOf(30, 210, 240), listOf(merged.deepNumMinutes, merged.lightNumMinutes, merged.totalSleepTime))
  }

  @Test
  fun aDaytimeOverviewStaysOut() {
    // Ten hours before the 22:00 start, that is 12:00 at GMT+8.
    val noon = night - 36_000
    val data = listOf(overview(noon, noon + 3600, 0, 60), overview(night, night + 3600, 0, 70))
    // The noon record stays apart, and one night overview alone has nothing to merge with, so the
    // list comes back unchanged.
    assertEquals(data, SleepMergeUtil.mergeNightSleep(data, 8))
  }

  @Test
  fun aNightWestOfGmtIsGroupedInItsOwnZone() {
    /** 2024-01-01 23:00 at GMT-5; the second overview starts 06:00 local, 11:00 GMT. */
    val west = 1_704_168_000L
    val data = listOf(
      overview(west, west + 14_400, 1, 70),
      stages(west, west + 14_400, *ShortArray(240) { 2 }),
      overview(west + 25_200, west + 28_800, 0, 75),
      stages(west + 25_200, west + 28_800, *ShortArray(60) { 3 }),
    )
    // The second argument is the hour offset used to judge the night. At -5 both overviews fall in
    // one night and merge across 8 hours.
    val result = SleepMergeUtil.mergeNightSleep(data, -5)
    assertEquals(6, result.size)
    assertEquals(listOf(SleepMergeUtil.MERGED_FLAG.toLong(), west, west + 28_800), result[4].let { listOf(it.sleepOverviewId.toLong(), it.startTs, it.endTs) })
    assertEquals(1, result[5].resType)
  }
}
