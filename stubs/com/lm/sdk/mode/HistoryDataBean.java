/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): one stored record; time in epoch seconds, a null reading was not taken.
 */
package com.lm.sdk.mode;

public class HistoryDataBean {
    public long time;
    public Integer heartRate;
    public Integer bloodOxygen;
    public Integer temperature;
    public Integer steps;

    public HistoryDataBean(long time, Integer heartRate, Integer bloodOxygen, Integer temperature, Integer steps) {
        this.time = time;
        this.heartRate = heartRate;
        this.bloodOxygen = bloodOxygen;
        this.temperature = temperature;
        this.steps = steps;
    }
}
