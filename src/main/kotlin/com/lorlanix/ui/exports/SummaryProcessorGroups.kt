package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall

/**
 * Processor groups of the given walls: walls sharing a processorGroupID form one group, every other
 * wall is a group of its own, in the order the walls first appear.
 */
fun summaryProcessorGroups(walls: List<ScreenWall>): List<ProcessorGroup> =
    walls.groupBy { it.processorGroupID ?: it.id }
        .map { (_, ws) -> ProcessorGroup(ws.first().processorGroupID, ws) }
