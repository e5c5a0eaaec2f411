/*
 * Stand-in for the ring vendor SDK (com.lm.sdk, not served by any registry): the ring's capability flags (nonzero = supported), battery, charging and collection period.
 */
package com.lm.sdk.mode;

public class SystemControlLiteBean {
    public int heartRate;
    public int blood;
    public int variability;
    public int pressure;
    public int temperature;
    public int electrocardiogram;
    public int sport;
    public int stepCounting;
    public int womenHealth;
    public int bloodPressure;
    public int bloodPressureSupport;
    public int bloodSugar;
    public int gomoreSleep;
    public int gomoreAuthorization;
    public int battery;
    public int chargingStatus;
    public int collectionInterval;

    /**
     * A copy with the same flags, battery, charging and period.
     */
    public SystemControlLiteBean copy() {
        SystemControlLiteBean bean = new SystemControlLiteBean();
        bean.heartRate = heartRate;
        bean.blood = blood;
        bean.variability = variability;
        bean.pressure = pressure;
        bean.temperature = temperature;
        bean.electrocardiogram = electrocardiogram;
        bean.sport = sport;
        bean.stepCounting = stepCounting;
        bean.womenHealth = womenHealth;
        bean.bloodPressure = bloodPressure;
        bean.bloodPressureSupport = bloodPressureSupport;
        bean.bloodSugar = bloodSugar;
        bean.gomoreSleep = gomoreSleep;
        bean.gomoreAuthorization = gomoreAuthorization;
        return bean;
    }

    @Override
    public String toString() {
        return "SystemControlLiteBean{heartRate=" + heartRate + ", blood=" + blood + ", variability=" + variability
                + ", pressure=" + pressure + ", temperature=" + temperature + ", electrocardiogram=" + electrocardiogram
                + ", sport=" + sport + ", stepCounting=" + stepCounting + ", womenHealth=" + womenHealth
                + ", bloodPressure=" + bloodPressure + ", bloodPressureSupport=" + bloodPressureSupport
                + ", bloodSugar=" + bloodSugar + ", gomoreSleep=" + gomoreSleep + ", gomoreAuthorization=" + gomoreAuthorization
                + ", battery=" + battery + ", chargingStatus=" + chargingStatus + ", collectionInterval=" + collectionInterval + "}";
    }
}
