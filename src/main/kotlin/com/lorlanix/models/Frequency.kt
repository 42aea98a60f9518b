/*
 * Enumerates selectable frequencies, each serialized by its display text, and gives three views of
 * the rate: a rounded whole number, a short label and an exact decimal. Only the two fractional
 * rates show different values across these three views.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Frequency(val rawValue: String) {
    @SerialName("24 Hz")
    HZ24("24 Hz"),

    @SerialName("25 Hz")
    HZ25("25 Hz"),

    @SerialName("29.97 Hz")
    HZ29_97("29.97 Hz"),

    @SerialName("30 Hz")
    HZ30("30 Hz"),

    @SerialName("48 Hz")
    HZ48("48 Hz"),

    @SerialName("50 Hz")
    HZ50("50 Hz"),

    @SerialName("59.94 Hz")
    HZ59_94("59.94 Hz"),

    /**
     * Only entry whose serialized name carries a suffix, so its stored text differs from its
     * hzLabel.
     */
    @SerialName("60 Hz (default)")
    HZ60("60 Hz (default)"),

    @SerialName("72 Hz")
    HZ72("72 Hz"),

    @SerialName("100 Hz")
    HZ100("100 Hz"),

    @SerialName("120 Hz")
    HZ120("120 Hz"),

    @SerialName("144 Hz")
    HZ144("144 Hz"),

    @SerialName("150 Hz")
    HZ150("150 Hz"),

    @SerialName("180 Hz")
    HZ180("180 Hz"),

    @SerialName("192 Hz")
    HZ192("192 Hz"),

    @SerialName("200 Hz")
    HZ200("200 Hz"),

    @SerialName("240 Hz")
    HZ240("240 Hz"),

    @SerialName("250 Hz")
    HZ250("250 Hz");

    /**
     * Whole-number rate. The two fractional rates round up, so HZ29_97 and HZ30 both give 30, and
     * HZ59_94 and HZ60 both give 60, which means this value cannot tell those pairs apart.
     */
    val hz: Int
        get() = when (this) {
            HZ24 -> 24
            HZ25 -> 25
            HZ29_97 -> 30
            HZ30 -> 30
            HZ48 -> 48
            HZ50 -> 50
            HZ59_94 -> 60
            HZ60 -> 60
            HZ72 -> 72
            HZ100 -> 100
            HZ120 -> 120
            HZ144 -> 144
            HZ150 -> 150
            HZ180 -> 180
            HZ192 -> 192
            HZ200 -> 200
            HZ240 -> 240
            HZ250 -> 250
        }

    /**
     * Label without the unit. Fractional rates keep their decimals and all others reuse hz, so
     * HZ60 yields "60" rather than the "(default)" text of rawValue.
     */
    val hzLabel: String
        get() = when (this) {
            HZ29_97 -> "29.97"
            HZ59_94 -> "59.94"
            else -> hz.toString()
        }

    /**
     * Exact rate for arithmetic, e.g. 59.94 rather than the rounded 60 that hz returns.
     */
    val hzValue: Double
        get() = when (this) {
            HZ29_97 -> 29.97
            HZ59_94 -> 59.94
            else -> hz.toDouble()
        }
}
