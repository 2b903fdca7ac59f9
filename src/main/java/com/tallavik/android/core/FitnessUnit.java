package com.tallavik.android.core;

/** Unit system of a weight or height, sent in lower case ("metric", "imperial"). */
public enum FitnessUnit
{
    Metric,
    Imperial
}
