/*
 * Declares no fields or methods; being abstract, it can only be extended, never instantiated
 * directly.
 */
package com.lm.sdk.utils;

public abstract class SleepMetricBase {

}
