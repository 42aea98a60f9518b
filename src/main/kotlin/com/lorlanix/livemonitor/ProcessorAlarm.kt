package com.lorlanix.livemonitor

/** Alarm severity, from least to most severe: [ProcessorSnapshot.worstLevel] ranks by ordinal. */
enum class AlarmLevel { INFO, WARNING, CRITICAL }

/** One alarm raised from a [ProcessorSnapshot]. */
data class ProcessorAlarm(val level: AlarmLevel, val message: String)
