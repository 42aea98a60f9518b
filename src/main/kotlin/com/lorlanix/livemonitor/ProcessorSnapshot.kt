/*
 * Holds one processor's reported state as independent, mostly nullable fields, where null means
 * the value was not reported. The alarms list is rebuilt from those fields on every access, so it
 * always matches the current values. worstLevel reads that list to give one summary level.
 */
package com.lorlanix.livemonitor

/**
 * A processor's reported state, flattened to plain fields the views can bind to.
 */
data class ProcessorSnapshot(
    // Identity
    val name: String? = null,
    val type: String? = null,
    val serial: String? = null,
    val software: String? = null,
    val projectName: String? = null,
    val uptimeSeconds: Double? = null,
    // Panels
    val onlinePanels: Int? = null,
    val associatedPanels: Int? = null,
    val errorPanels: Int? = null,
    // Output state
    val brightnessNits: Double? = null,
    val colourTemperatureK: Double? = null,
    val blackout: Boolean? = null,
    val freeze: Boolean? = null,
    val testPattern: Boolean? = null,
    val testPatternType: String? = null,
    val frameStores: List<Pair<String, String>> = emptyList(),
    // Input
    val inputPort: String? = null,
    val inputType: String? = null,
    val inputWidth: Int? = null,
    val inputHeight: Int? = null,
    val inputRefreshHz: Double? = null,
    // Picture / gamma / black level
    val presetNumber: Int? = null,
    val presetName: String? = null,
    val gamma: Double? = null,
    val gainIntensity: Double? = null,
    val gainRed: Double? = null,
    val gainGreen: Double? = null,
    val gainBlue: Double? = null,
    val darkMagic: Boolean? = null,
    val pureTone: Boolean? = null,
    // Processing
    val extendedBitDepth: Boolean? = null,
    val networkBitDepth: Int? = null,
    val genlockSource: String? = null,
    // Network redundancy state per loop
    val loop1State: String? = null,
    val loop2State: String? = null,
    // Health
    val maxTemperatureC: Double? = null,
    val fanFaults: List<String> = emptyList(),
    val failoverActive: Boolean? = null,
    // Whether the failover partner is present; only checked while failover is active.
    val failoverPartnerPresent: Boolean? = null,
    // Cable-loop redundancy is broken; raised as a warning.
    val cableRedundancyBroken: Boolean = false
) {
    /** Alarms derived from the current state. */
    val alarms: List<ProcessorAlarm> get() = buildList {
        // A null or zero count adds nothing. For example, 1 gives "1 panel in error" and 3 gives
        // "3 panels in error".
        errorPanels?.let { if (it > 0) add(ProcessorAlarm(AlarmLevel.CRITICAL, "$it panel${if (it == 1) "" else "s"} in error")) }
        // Both counts must be known. For example, 12 associated and 9 online gives "3 panels
        // offline". If online equals or exceeds associated, nothing is added.
        if (associatedPanels != null && onlinePanels != null && associatedPanels > onlinePanels) {
            val missing = associatedPanels - onlinePanels
            add(ProcessorAlarm(AlarmLevel.CRITICAL, "$missing panel${if (missing == 1) "" else "s"} offline"))
        }
        // Each fan fault string becomes its own critical alarm, with its text used unchanged.
        fanFaults.forEach { add(ProcessorAlarm(AlarmLevel.CRITICAL, it)) }
        // A reading of 85 or more is critical, and one from 75 up to below 85 is a warning. toInt
        // truncates, so 84.9 shows as "Warm 84°C".
        maxTemperatureC?.let { t ->
            if (t >= 85.0) add(ProcessorAlarm(AlarmLevel.CRITICAL, "High temperature ${t.toInt()}°C"))
            else if (t >= 75.0) add(ProcessorAlarm(AlarmLevel.WARNING, "Warm ${t.toInt()}°C"))
        }
        // A null failover state counts as inactive. The partner check sits inside it, so a missing
        // partner alone raises nothing.
        if (failoverActive == true) {
            add(ProcessorAlarm(AlarmLevel.WARNING, "Running on failover (backup) data path"))
            if (failoverPartnerPresent == false) {
                add(ProcessorAlarm(AlarmLevel.WARNING, "Failover partner not present"))
            }
        }
        if (cableRedundancyBroken) {
            add(ProcessorAlarm(AlarmLevel.WARNING, "Cable-loop redundancy broken"))
        }
        // These informational alarms are appended last. The list keeps the order of the checks
        // above.
        if (blackout == true) add(ProcessorAlarm(AlarmLevel.INFO, "Blackout active"))
        if (freeze == true) add(ProcessorAlarm(AlarmLevel.INFO, "Freeze active"))
        if (testPattern == true) add(ProcessorAlarm(AlarmLevel.INFO, "Test pattern active"))
    }

    // This rebuilds alarms and returns the level with the highest ordinal in AlarmLevel, or null
    // when there are no alarms.
    val worstLevel: AlarmLevel? get() = alarms.maxByOrNull { it.level.ordinal }?.level
}
