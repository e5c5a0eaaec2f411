package com.lm.sdk.utils;

import com.lm.sdk.mode.GoMoreSleep;

import java.util.function.ToDoubleFunction;

public final class SriScoreExtractor implements ToDoubleFunction {
    @Override
    public final double applyAsDouble(Object obj) {
        return ((GoMoreSleep) obj).getSriScore();
    }
}
