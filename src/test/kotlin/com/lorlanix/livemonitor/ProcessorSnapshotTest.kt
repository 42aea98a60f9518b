/*
 * Checks how ProcessorSnapshot derives an ordered list of alarms from processor status fields, and
 * its worstLevel: the most severe alarm level, or null when there are no alarms.
 */
package com.lorlanix.livemonitor

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProcessorSnapshotTest {
    @Test
    fun `panels in error and offline are critical and rank worst`() {
        // 12 associated panels with 10 online give "2 panels offline". Alarms are listed as error,
        // then offline, then blackout, each in its own level.
        val snap = ProcessorSnapshot(errorPanels = 1, associatedPanels = 12, onlinePanels = 10, blackout = true)
        assertEquals(
            listOf(
                ProcessorAlarm(AlarmLevel.CRITICAL, "1 panel in error"),
                ProcessorAlarm(AlarmLevel.CRITICAL, "2 panels offline"),
                ProcessorAlarm(AlarmLevel.INFO, "Blackout active"),
            ),
            snap.alarms,
        )
        assertEquals(AlarmLevel.CRITICAL, snap.worstLevel)
    }

    @Test
    fun `temperature thresholds and failover without partner`() {
        // 80 °C raises only a warning, while 90 °C is critical.
        assertEquals(listOf(ProcessorAlarm(AlarmLevel.WARNING, "Warm 80°C")), ProcessorSnapshot(maxTemperatureC = 80.0).alarms)
        assertEquals(AlarmLevel.CRITICAL, ProcessorSnapshot(maxTemperatureC = 90.0).worstLevel)
        val failover = ProcessorSnapshot(failoverActive = true, failoverPartnerPresent = false, freeze = true)
        assertEquals(
            listOf("Running on failover (backup) data path", "Failover partner not present", "Freeze active"),
            failover.alarms.map { it.message },
        )
        // Failover, a missing partner and freeze raise no critical alarm, so the worst level stays
        // WARNING.
        assertEquals(AlarmLevel.WARNING, failover.worstLevel)
    }

    @Test
    fun `no alarms gives no worst level`() {
        // Zero error panels, all panels online and 40 °C give no alarm at all.
        val quiet = ProcessorSnapshot(errorPanels = 0, associatedPanels = 10, onlinePanels = 10, maxTemperatureC = 40.0)
        assertEquals(emptyList<ProcessorAlarm>(), quiet.alarms)
        assertNull(quiet.worstLevel)
    }
}
