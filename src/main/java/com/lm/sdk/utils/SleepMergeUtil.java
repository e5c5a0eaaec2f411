/*
 * Combines several sleep overview records from the same night into one built overview plus one
 * built stage record, appended to a copy of the input. mergeNightSleep picks unmerged overviews
 * (resType 0, type 1), buckets them with groupByNight, keeps one record per start time, and hands
 * each bucket's span to mergeStages, which lays the matching stage arrays from buildStageMap onto
 * a per-minute timeline. mergeOverview then derives counts, ratios and best scores from that
 * timeline and the bucket. Both built records carry MERGED_FLAG as overview id, which later calls
 * use to skip them and to avoid merging a span twice.
 */
package com.lm.sdk.utils;

import com.lm.sdk.mode.GoMoreSleep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Sleep record merge utility
 * <p>
 * Rules:
 * - Overview records are grouped by night
 * - Night boundary: previous day 20:00 to same day 10:00
 * - A night with several overviews gets one merged overview and one merged stage record
 */
public class SleepMergeUtil {

    /**
     * Overview id set on every built record; input overviews carrying it are never merged again.
     */
    public static final int MERGED_FLAG = -1;
    /**
     * Hour offset used by the one-argument mergeNightSleep, turned into the zone id GMT+8.
     */
    private static final int DEFAULT_TIMEZONE = 8;
    /**
     * Hours 20-23 belong to the night keyed by that same date and hours 0-9 to the previous date's
     * night; hours 10-19 fall in neither.
     */
    private static final int NIGHT_START_HOUR = 20;
    private static final int NIGHT_END_HOUR = 10;
    /**
     * Each stage value covers one 60-second epoch, so a difference of timestamps in seconds
     * divided by this gives an array position.
     */
    private static final int EPOCH_SECONDS = 60;

    /**
     * Stage records are keyed by startTs_endTs, so mergeStages finds an overview's stages only
     * when a stage record has exactly the same start and end; several records with one span share
     * a list.
     */
    private static Map<String, List<GoMoreSleep>> buildStageMap(List<GoMoreSleep> data) {
        Map<String, List<GoMoreSleep>> stageMap = new HashMap<>();
        for (GoMoreSleep g : data) {
            if (g.getResType() == 1 && g.getStages() != null && g.getStages().length > 0) {
                String key = g.getStartTs() + "_" + g.getEndTs();
                stageMap.computeIfAbsent(key, k -> new ArrayList<>()).add(g);
            }
        }
        return stageMap;
    }

    /**
     * startTs is taken as seconds. A start at 22:00 keys to that day's date, a start at 02:30 keys
     * to the day before through cal.add, which also rolls back month and year, and a start between
     * 10:00 and 19:59 is left out of every group. LinkedHashMap keeps groups in the order their
     * first overview appeared.
     */
    private static Map<String, List<GoMoreSleep>> groupByNight(List<GoMoreSleep> overviews,
                                                                int timezone) {
        Map<String, List<GoMoreSleep>> groups = new LinkedHashMap<>();
        for (GoMoreSleep ov : overviews) {
            long ts = ov.getStartTs();
            TimeZone tz = TimeZone.getTimeZone(String.format("GMT%+d", timezone));
            Calendar cal = Calendar.getInstance(tz);
            cal.setTimeInMillis(ts * 1000);

            String key;
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour >= NIGHT_START_HOUR) {
                key = String.format("%d-%02d-%02d", cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            } else if (hour < NIGHT_END_HOUR) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
                key = String.format("%d-%02d-%02d", cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
            } else {
                continue;
            }

            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(ov);
        }
        return groups;
    }

    public static List<GoMoreSleep> mergeNightSleep(List<GoMoreSleep> data) {
        return mergeNightSleep(data, DEFAULT_TIMEZONE);
    }

    /**
     * Stage codes 0-3 are counted as wake, REM, light and deep minutes, one per epoch; slots no
     * stage record filled stay 0 and so count as wake. Ratios are scaled by 10000 with integer
     * division, so 60 deep of 240 epochs gives 2500. Wake times are summed, score fields
     * take the maximum, latency the minimum, and an empty list falls back to the orElse values.
     */
    private static GoMoreSleep mergeOverview(List<GoMoreSleep> merges, long startTs,
                                              long endTs, short[] mergedStages) {
        GoMoreSleep merged = new GoMoreSleep();
        merged.setResType(0);
        merged.setType(1);
        merged.setStartTs(startTs);
        merged.setEndTs(endTs);
        merged.setSleepOverviewId(MERGED_FLAG);

        int totalEpochs = mergedStages.length;
        merged.setNumEpochs(totalEpochs);
        merged.setSleepPeriod(totalEpochs);

        int deepStage = 0, lightStage = 0, remStage = 0, wakeStage = 0;
        for (short stage : mergedStages) {
            switch (stage) {
                case 0:
                    wakeStage++;
                    break;
                case 1:
                    remStage++;
                    break;
                case 2:
                    lightStage++;
                    break;
                case 3:
                    deepStage++;
                    break;
            }
        }
        int totalSleep = deepStage + lightStage + remStage;
        merged.setTotalSleepTime(totalSleep);
        merged.setDeepNumMinutes(deepStage);
        merged.setLightNumMinutes(lightStage);
        merged.setRemNumMinutes(remStage);
        merged.setWakeNumMinutes(wakeStage);
        merged.setWaso(wakeStage);
        merged.setWakeTimes(merges.stream().mapToInt(GoMoreSleep::getWakeTimes).sum());

        // Each ratio is a share of all epochs of the night, wake included, so they sum to at most
        // 10000. With no sleep epoch the ratios are left unset.
        if (totalSleep > 0) {
            merged.setDeepRatio(deepStage * 10000 / totalEpochs);
            merged.setLightRatio(lightStage * 10000 / totalEpochs);
            merged.setRemRatio(remStage * 10000 / totalEpochs);
            merged.setWakeRatio(wakeStage * 10000 / totalEpochs);
        }

        merged.setScore(merges.stream().mapToInt(GoMoreSleep::getScore).max().orElse(0));
        merged.setLatency(merges.stream().mapToInt(GoMoreSleep::getLatency).min().orElse(0));
        merged.setEfficiency(merges.stream().mapToInt(GoMoreSleep::getEfficiency).max().orElse(0));
        merged.setTotalSleepTimeScore((float) merges.stream().mapToDouble(new TotalSleepTimeScoreExtractor()).max().orElse(0));
        merged.setSleepEfficiencyScore((float) merges.stream().mapToDouble(new SleepEfficiencyScoreExtractor()).max().orElse(0));
        merged.setWakeTimeScore((float) merges.stream().mapToDouble(new WakeTimeScoreExtractor()).max().orElse(0));
        merged.setDeepRatioScore((float) merges.stream().mapToDouble(new DeepRatioScoreExtractor()).max().orElse(0));
        merged.setRemRatioScore((float) merges.stream().mapToDouble(new RemRatioScoreExtractor()).max().orElse(0));
        merged.setSriScore((float) merges.stream().mapToDouble(new SriScoreExtractor()).max().orElse(0));
        merged.setHrvScore((float) merges.stream().mapToDouble(new HrvScoreExtractor()).max().orElse(0));
        merged.setSri(merges.stream().mapToInt(GoMoreSleep::getSri).max().orElse(-1));
        merged.setNightlyRmssd((float) merges.stream().mapToDouble(new NightlyRmssdExtractor()).max().orElse(0));
        merged.setSleepScore((float) merges.stream().mapToDouble(new SleepScoreExtractor()).max().orElse(-1));
        return merged;
    }

    /**
     * The array has (endTs - startTs) / 60 zero-filled slots, so a 3600-second span gives 60. Each
     * overview's stages are copied in from its own offset: one starting 1800 s after startTs
     * writes from slot 30. Positions outside the array are skipped, and a later overview
     * overwrites slots an earlier one filled.
     */
    private static GoMoreSleep mergeStages(long startTs, long endTs,
                                            List<GoMoreSleep> efficiencies,
                                            Map<String, List<GoMoreSleep>> stageMap) {
        int totalEpochs = (int) ((endTs - startTs) / EPOCH_SECONDS);
        short[] mergedStages = new short[totalEpochs];
        Arrays.fill(mergedStages, (short) 0);

        for (GoMoreSleep eff : efficiencies) {
            int offsetEpochs = (int) ((eff.getStartTs() - startTs) / EPOCH_SECONDS);
            String key = eff.getStartTs() + "_" + eff.getEndTs();
            List<GoMoreSleep> stageRecords = stageMap.get(key);
            // An overview with no stage record of the same span leaves its slots at 0.
            if (stageRecords == null) continue;
            for (GoMoreSleep stageRecord : stageRecords) {
                if (stageRecord.getStages() == null) continue;
                for (short stage : stageRecord.getStages()) {
                    if (offsetEpochs >= 0 && offsetEpochs < totalEpochs) {
                        mergedStages[offsetEpochs] = stage;
                    }
                    // The offset advances even for skipped positions, so several stage records for
                    // one span are laid end to end.
                    offsetEpochs++;
                }
            }
        }

        GoMoreSleep merged = new GoMoreSleep();
        merged.setResType(1);
        merged.setType(0);
        merged.setStartTs(startTs);
        merged.setEndTs(endTs);
        merged.setSleepOverviewId(MERGED_FLAG);
        merged.setStages(mergedStages);
        merged.setNumEpochs(totalEpochs);
        merged.setStageNum(totalEpochs);
        return merged;
    }

    /**
     * Null or empty input gives an empty list; fewer than two eligible overviews returns a plain
     * copy. Otherwise the input records all stay and merged pairs are appended.
     */
    public static List<GoMoreSleep> mergeNightSleep(List<GoMoreSleep> data, int timezone) {
        if (data == null || data.isEmpty()) return new ArrayList<>();

        List<GoMoreSleep> result = new ArrayList<>(data);
        List<GoMoreSleep> overviewList = new ArrayList<>();
        for (GoMoreSleep item : data) {
            if (item.getResType() == 0 && item.getType() == 1) {
                // Records built by an earlier merge are left out so they are not merged again.
                if (item.getSleepOverviewId() == null || item.getSleepOverviewId() != MERGED_FLAG) {
                    overviewList.add(item);
                }
            }
        }
        if (overviewList.size() <= 1) return result;

        Map<String, List<GoMoreSleep>> stageMap = buildStageMap(data);
        Map<String, List<GoMoreSleep>> groups = groupByNight(overviewList, timezone);

        for (Map.Entry<String, List<GoMoreSleep>> groupEntry : groups.entrySet()) {
            List<GoMoreSleep> group = groupEntry.getValue();
            if (group.size() <= 1) continue;

            // 同一开始时间只保留结束时间最晚的记录
            Map<Long, GoMoreSleep> byStartMap = new HashMap<>();
            // Overviews sharing a start keep only the one that ends latest, so duplicates do not
            // stack their stages or wake counts.
            for (GoMoreSleep item : group) {
                long st = item.getStartTs();
                GoMoreSleep existing = byStartMap.get(st);
                if (existing == null || item.getEndTs() > existing.getEndTs()) {
                    byStartMap.put(st, item);
                }
            }
            List<GoMoreSleep> efficiencies = new ArrayList<>(byStartMap.values());
            if (efficiencies.size() <= 1) continue;

            // HashMap values have no order, so the list is sorted; the span runs from the earliest
            // start to the latest end, which a nested nap that starts last does not cut short.
            efficiencies.sort(Comparator.comparingLong(GoMoreSleep::getStartTs));
            long nightStartTs = efficiencies.get(0).getStartTs();
            long nightEndTs = efficiencies.stream().mapToLong(GoMoreSleep::getEndTs).max().getAsLong();

            boolean alreadyMerged = false;
            // A night whose exact span already has a merged overview in result is skipped, so
            // calling again on merged output adds nothing.
            for (GoMoreSleep item : result) {
                if (item.getResType() == 0
                        && item.getSleepOverviewId() != null
                        && item.getSleepOverviewId() == MERGED_FLAG
                        && item.getStartTs() == nightStartTs
                        && item.getEndTs() == nightEndTs) {
                    alreadyMerged = true;
                    break;
                }
            }
            if (alreadyMerged) continue;

            GoMoreSleep mergedStage = mergeStages(nightStartTs, nightEndTs, efficiencies, stageMap);
            if (mergedStage == null) continue;
            GoMoreSleep mergedOverview = mergeOverview(efficiencies, nightStartTs, nightEndTs,
                    mergedStage.getStages());
            // The overview is appended before its stage record.
            result.add(mergedOverview);
            result.add(mergedStage);
        }
        return result;
    }
}
