package com.lorlanix.gear

import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorPool
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import java.util.UUID
import kotlin.math.ceil

// Helpers that filter the walls and groups and total up panels, ports, power and truss counts.
// Members used here but declared in other parts of this class:
//   private val cb: List<ScreenWall>
//   private val gpFloor: List<ScreenWall>
//   private val gpHFloor: List<ScreenWall>
//   private val boFloor: List<ScreenWall>
//   private val cbFloor: List<ScreenWall>
class GearCalculator(
    private val walls: List<ScreenWall>,
    private val groups: List<ProcessorGroup>,
    private val backTrussInventory: Int
) {
    // ── Number of cases for qty items at per items to a case, rounded up ──
    private fun cs(qty: Int, per: Int) = if (qty > 0) ceil(qty.toDouble() / per).toInt() else 0

    // ── Helper: groups for a given processor type ──
    private fun groupsOf(type: ProcessorType) = ledGroups.filter { it.walls.firstOrNull()?.processorType == type }

    // ── Pool-aware unit count ──
    private fun poolAwareUnitCountOf(type: ProcessorType): Int {
        val typeGroups = groupsOf(type)
        // A linked map keeps pools in first-seen order. Every group sharing a pool ID is sized
        // together by ProcessorPool, not counted one by one.
        val pooled = linkedMapOf<UUID, MutableList<ProcessorGroup>>()
        var count = 0
        for (pg in typeGroups) {
            val pid = pg.walls.firstOrNull()?.processorPoolID
            if (pid != null) pooled.getOrPut(pid) { mutableListOf() }.add(pg)
            else count += pg.processorsFromWiring ?: pg.processorsNeeded
        }
        for ((_, pool) in pooled) {
            // The key came from pool[0]'s first wall, so that wall exists and its pool ID is
            // non-null here.
            count += ProcessorPool(pool[0].walls.first().processorPoolID!!, pool).unitsNeeded
        }
        return count
    }

    // ── Derived facts ──
    private val ledWalls: List<ScreenWall> get() = walls.filter { !it.isProjector }
    /**
     * A group whose first wall is null counts as LED, since null is not true.
     */
    private val ledGroups: List<ProcessorGroup> get() = groups.filter { it.walls.firstOrNull()?.isProjector != true }  // groups without walls count as LED

    private val totalColumns: Int get() = ledWalls.sumOf { it.widthPanels }
    private val redundantColumns: Int get() = ledWalls.filter { it.redundancy }.sumOf { it.widthPanels }

    private val cbColumns: Int get() = cb.sumOf { it.widthPanels }

    private val floorScreenCount: Int get() = ledWalls.count { it.rigging == RiggingMethod.FLOOR }

    // Wiring-aware signal port counts (first wall's portsFromWiring, else the walls' summed portsNeeded)
    private val totalSignalPorts: Double get() = ledGroups.sumOf {
        // A group's first-wall portsFromWiring replaces its walls' summed portsNeeded outright.
        // Walls with null portsNeeded add nothing.
        it.walls.firstOrNull()?.portsFromWiring ?: it.walls.mapNotNull { w -> w.portsNeeded }.sum()
    }
    private val redundantSignalPorts: Double get() = ledGroups.filter { it.walls.firstOrNull()?.redundancy == true }.sumOf {
        it.walls.firstOrNull()?.portsFromWiring ?: it.walls.mapNotNull { w -> w.portsNeeded }.sum()
    }

    /**
     * One bar per pair of columns, rounded up: 5 columns give 3 bars, 4 give 2.
     */
    private fun baseBars(w: ScreenWall) = w.widthPanels / 2 + (if (w.widthPanels % 2 != 0) 1 else 0)
    /**
     * Even widths take one truss more than their bars: 4 columns give 3 truss, 5 give 3.
     */
    private fun baseTruss(w: ScreenWall) = baseBars(w) + (if (w.widthPanels % 2 == 0) 1 else 0)

    private val gpFloorBaseBars: Int
        get() = (gpFloor + gpHFloor).sumOf { baseBars(it) }
    private val boFloorBaseBars: Int
        get() = boFloor.sumOf { baseBars(it) }
    private val cbFloorBaseBars: Int
        get() = cbFloor.sumOf { baseBars(it) }

    private val gpFloorBaseTruss: Int
        get() = (gpFloor + gpHFloor).sumOf { baseTruss(it) }
    private val boFloorBaseTruss: Int
        get() = boFloor.sumOf { baseTruss(it) }
    private val cbFloorBaseTruss: Int
        get() = cbFloor.sumOf { baseTruss(it) }
    private val totalFloorBaseTruss: Int get() = gpFloorBaseTruss + boFloorBaseTruss + cbFloorBaseTruss

    /**
     * Back truss is drawn first, capped at backTrussInventory; only the shortfall falls to
     * universal truss. With 10 needed and 6 in stock, 6 are back and 4 universal.
     */
    private val backTrussUsed: Int get() = minOf(totalFloorBaseTruss, backTrussInventory)
    private val universalTrussUsed: Int get() = maxOf(0, totalFloorBaseTruss - backTrussInventory)
    private val totalBaseTrussUsed: Int get() = backTrussUsed + universalTrussUsed

    // Rear truss (total = sum of all four per-line rear truss counts)
    private val gpRearTrussCount: Int
        get() = gpFloor.sumOf { w -> baseTruss(w) * w.heightRows }
    /**
     * Only (heightRows - 1) / 2 rows carry rear truss here, with integer division: 5 rows give 2,
     * 1 row gives 0.
     */
    private val gpHRearTrussCount: Int
        get() = gpHFloor.sumOf { w -> baseTruss(w) * ((w.heightRows - 1) / 2) }
    private val boRearTrussCount: Int
        get() = boFloor.sumOf { w -> baseTruss(w) * ((w.heightRows - 1) / 2) }
    private val cbRearTrussCount: Int
        get() = cbFloor.sumOf { w -> baseTruss(w) * w.heightRows }
    private val totalRearTrussCount: Int get() = gpRearTrussCount + gpHRearTrussCount + boRearTrussCount + cbRearTrussCount

    // Power (208 V 3-phase model)
    private val totalPowerWatts: Double get() = ledWalls.mapNotNull { it.powerWatts }.sum()
    /**
     * Three-phase current is watts / (sqrt(3) * 208): 10,000 W gives about 27.8 A. The zero guard
     * returns 0.0 when no wall reports power.
     */
    private val totalPowerAmps: Double get() = if (totalPowerWatts > 0) totalPowerWatts / (kotlin.math.sqrt(3.0) * 208.0) else 0.0
}
