/*
 * One sleep record of the ring: an overview (resType 0) or a stage record (resType 1) over a
 * span of epoch seconds, with the per-minute stages, minute counts, ratios (x10000) and scores
 * that SleepMergeUtil reads and writes.
 */
package com.lm.sdk.mode;

/**
 * A plain mutable holder: setters store what they are given with no checks, and unset primitive
 * fields read as 0, so an unset count cannot be told from a zero one.
 */
public class GoMoreSleep {
    /**
     * The only boxed field, so it alone can be null; LibraryExample picks the merged record by
     * comparing it with SleepMergeUtil.MERGED_FLAG.
     */
    private Integer sleepOverviewId;
    /**
     * In LibraryExample, overview records carry type and score, and stage records carry stages.
     */
    private int resType;
    private int type;
    /**
     * Epoch seconds; in LibraryExample a 3600 s span holds 60 per-minute stages.
     */
    private long startTs;
    private long endTs;
    /**
     * One entry per minute of the span; null until set.
     */
    private short[] stages;
    private int numEpochs;
    private int stageNum;
    private int sleepPeriod;
    private int totalSleepTime;
    /**
     * Minute counts of each stage; for the merged night LibraryExample prints the deep, light and
     * wake counts.
     */
    private int deepNumMinutes;
    private int lightNumMinutes;
    private int remNumMinutes;
    private int wakeNumMinutes;
    private int waso;
    private int wakeTimes;
    /**
     * Ratios are scaled by 10000, so a share of 0.25 is stored as 2500.
     */
    private int deepRatio;
    private int lightRatio;
    private int remRatio;
    private int wakeRatio;
    private int score;
    private int latency;
    private int efficiency;
    private int sri;
    /**
     * Float scores and readings default to 0.0f until set.
     */
    private float totalSleepTimeScore;
    private float sleepEfficiencyScore;
    private float wakeTimeScore;
    private float deepRatioScore;
    private float remRatioScore;
    private float sriScore;
    private float hrvScore;
    private float nightlyRmssd;
    private float sleepScore;

    /**
     * Returns null when never set; assigning that to an int unboxes it and throws
     * NullPointerException.
     */
    public Integer getSleepOverviewId() {
        return sleepOverviewId;
    }

    /**
     * Null is accepted and clears the id.
     */
    public void setSleepOverviewId(Integer sleepOverviewId) {
        this.sleepOverviewId = sleepOverviewId;
    }

    public int getResType() {
        return resType;
    }

    /**
     * Any int is stored; nothing here limits it to 0 or 1.
     */
    public void setResType(int resType) {
        this.resType = resType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartTs() {
        return startTs;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    public long getEndTs() {
        return endTs;
    }

    public void setEndTs(long endTs) {
        this.endTs = endTs;
    }

    /**
     * Returns the stored array itself, so changes to it show through this record.
     */
    public short[] getStages() {
        return stages;
    }

    /**
     * Keeps the caller's array, not a copy; the caller and this record then share it.
     */
    public void setStages(short[] stages) {
        this.stages = stages;
    }

    public int getNumEpochs() {
        return numEpochs;
    }

    public void setNumEpochs(int numEpochs) {
        this.numEpochs = numEpochs;
    }

    public int getStageNum() {
        return stageNum;
    }

    public void setStageNum(int stageNum) {
        this.stageNum = stageNum;
    }

    public int getSleepPeriod() {
        return sleepPeriod;
    }

    public void setSleepPeriod(int sleepPeriod) {
        this.sleepPeriod = sleepPeriod;
    }

    public int getTotalSleepTime() {
        return totalSleepTime;
    }

    public void setTotalSleepTime(int totalSleepTime) {
        this.totalSleepTime = totalSleepTime;
    }

    public int getDeepNumMinutes() {
        return deepNumMinutes;
    }

    public void setDeepNumMinutes(int deepNumMinutes) {
        this.deepNumMinutes = deepNumMinutes;
    }

    public int getLightNumMinutes() {
        return lightNumMinutes;
    }

    public void setLightNumMinutes(int lightNumMinutes) {
        this.lightNumMinutes = lightNumMinutes;
    }

    public int getRemNumMinutes() {
        return remNumMinutes;
    }

    public void setRemNumMinutes(int remNumMinutes) {
        this.remNumMinutes = remNumMinutes;
    }

    public int getWakeNumMinutes() {
        return wakeNumMinutes;
    }

    public void setWakeNumMinutes(int wakeNumMinutes) {
        this.wakeNumMinutes = wakeNumMinutes;
    }

    public int getWaso() {
        return waso;
    }

    public void setWaso(int waso) {
        this.waso = waso;
    }

    public int getWakeTimes() {
        return wakeTimes;
    }

    public void setWakeTimes(int wakeTimes) {
        this.wakeTimes = wakeTimes;
    }

    public int getDeepRatio() {
        return deepRatio;
    }

    /**
     * Takes the x10000 form: a 20% deep share is 2000.
     */
    public void setDeepRatio(int deepRatio) {
        this.deepRatio = deepRatio;
    }

    public int getLightRatio() {
        return lightRatio;
    }

    public void setLightRatio(int lightRatio) {
        this.lightRatio = lightRatio;
    }

    public int getRemRatio() {
        return remRatio;
    }

    public void setRemRatio(int remRatio) {
        this.remRatio = remRatio;
    }

    /**
     * Uses the same x10000 scale as deepRatio.
     */
    public int getWakeRatio() {
        return wakeRatio;
    }

    public void setWakeRatio(int wakeRatio) {
        this.wakeRatio = wakeRatio;
    }

    public int getScore() {
        return score;
    }

    /**
     * LibraryExample sets 75 on each overview record.
     */
    public void setScore(int score) {
        this.score = score;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public int getEfficiency() {
        return efficiency;
    }

    public void setEfficiency(int efficiency) {
        this.efficiency = efficiency;
    }

    public int getSri() {
        return sri;
    }

    public void setSri(int sri) {
        this.sri = sri;
    }

    public float getTotalSleepTimeScore() {
        return totalSleepTimeScore;
    }

    public void setTotalSleepTimeScore(float totalSleepTimeScore) {
        this.totalSleepTimeScore = totalSleepTimeScore;
    }

    public float getSleepEfficiencyScore() {
        return sleepEfficiencyScore;
    }

    public void setSleepEfficiencyScore(float sleepEfficiencyScore) {
        this.sleepEfficiencyScore = sleepEfficiencyScore;
    }

    public float getWakeTimeScore() {
        return wakeTimeScore;
    }

    public void setWakeTimeScore(float wakeTimeScore) {
        this.wakeTimeScore = wakeTimeScore;
    }

    public float getDeepRatioScore() {
        return deepRatioScore;
    }

    public void setDeepRatioScore(float deepRatioScore) {
        this.deepRatioScore = deepRatioScore;
    }

    public float getRemRatioScore() {
        return remRatioScore;
    }

    public void setRemRatioScore(float remRatioScore) {
        this.remRatioScore = remRatioScore;
    }

    public float getSriScore() {
        return sriScore;
    }

    public void setSriScore(float sriScore) {
        this.sriScore = sriScore;
    }

    public float getHrvScore() {
        return hrvScore;
    }

    public void setHrvScore(float hrvScore) {
        this.hrvScore = hrvScore;
    }

    public float getNightlyRmssd() {
        return nightlyRmssd;
    }

    public void setNightlyRmssd(float nightlyRmssd) {
        this.nightlyRmssd = nightlyRmssd;
    }

    /**
     * A float, separate from the int score field; setting one leaves the other unchanged.
     */
    public float getSleepScore() {
        return sleepScore;
    }

    public void setSleepScore(float sleepScore) {
        this.sleepScore = sleepScore;
    }
}
