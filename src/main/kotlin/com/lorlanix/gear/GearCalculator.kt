/*
 * Turns a list of screen walls and their processor groups into gear list lines: fixtures, rigging,
 * signal, power, accessories and special fixtures. Private filters pick walls by product and
 * rigging method. Derived properties rebuild their totals from the constructor lists on every
 * read, so nothing is cached and nothing goes stale. calculate() walks a fixed sequence of
 * sections, appending GearItem lines in order; an optional stock lookup only changes how signal
 * cables and fiber runs are split. evaluateTemplates() works separately: it turns user
 * GearTemplate rules into quantities by QuantityMode and then appends lines for custom products.
 */
package com.lorlanix.gear

import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearItem.GearCategory.ACCESSORIES
import com.lorlanix.models.GearItem.GearCategory.FIXTURES
import com.lorlanix.models.GearItem.GearCategory.POWER
import com.lorlanix.models.GearItem.GearCategory.RIGGING_FLOOR
import com.lorlanix.models.GearItem.GearCategory.RIGGING_HANGING
import com.lorlanix.models.GearItem.GearCategory.RIGGING_HARDWARE
import com.lorlanix.models.GearItem.GearCategory.SIGNAL
import com.lorlanix.models.GearItem.GearCategory.SPECIAL_FIXTURES
import com.lorlanix.models.GearTemplate
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorPool
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProcessorType.BROMPTON_M2B
import com.lorlanix.models.ProcessorType.BROMPTON_S8
import com.lorlanix.models.ProcessorType.BROMPTON_SQ200
import com.lorlanix.models.ProcessorType.BROMPTON_SX40
import com.lorlanix.models.ProcessorType.COLORLIGHT_X16
import com.lorlanix.models.ProcessorType.COLORLIGHT_X20
import com.lorlanix.models.ProcessorType.COLORLIGHT_X26
import com.lorlanix.models.ProcessorType.COLORLIGHT_X4
import com.lorlanix.models.ProcessorType.COLORLIGHT_X40
import com.lorlanix.models.ProcessorType.MEGAPIXEL_HELIOS
import com.lorlanix.models.ProcessorType.NOVA_MCTRL4K
import com.lorlanix.models.ProcessorType.NOVA_MCTRL660_PRO
import com.lorlanix.models.ProcessorType.NOVA_VX1000
import com.lorlanix.models.ProcessorType.NOVA_VX4S
import com.lorlanix.models.ProductType
import com.lorlanix.models.QuantityMode
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Takes the wall and group lists as given and only reads them. Each public method builds fresh
 * GearItem objects, so calls can be made in any order and repeated.
 */
class GearCalculator(
    val walls: List<ScreenWall>,
    val groups: List<ProcessorGroup>
) {
    /**
     * Cap used when floor base truss is split between two truss lines: up to this many go to the
     * back truss line and any excess goes to the universal line. For example, 15 needed gives 12
     * back and 3 universal.
     */
    private val backTrussInventory = 12

    // ── Wall filters by product ──
    private fun getGp() = walls.filter { it.product == ProductType.GRAPHITE }
    private fun getGpH() = walls.filter { it.product == ProductType.GRAPHITE_HALF }
    private fun getGpC() = walls.filter { it.product == ProductType.GP_CORNER }
    private fun getBo() = walls.filter { it.product == ProductType.BLACK_ONYX }
    private fun getBo2() = walls.filter { it.product == ProductType.ROE_BO2 }
    /**
     * Joins BLACK_ONYX walls and ROE_BO2 walls, so the BO rigging, bar and bag counts cover both
     * products together.
     */
    private fun getBoAll() = getBo() + getBo2()
    private fun getCb() = walls.filter { it.product == ProductType.CARBON3 }
    private fun getAb() = walls.filter { it.product == ProductType.ABSEN_PL25 }
    private fun getDm39() = walls.filter { it.product == ProductType.ROE_DIAMOND39 }
    private fun getDm26() = walls.filter { it.product == ProductType.ROE_DIAMOND26 }
    private fun getBp3() = walls.filter { it.product == ProductType.ROE_BLACK_PEARL3 }
    private fun getBp2() = walls.filter { it.product == ProductType.ROE_BLACK_PEARL2_V2 }
    private fun getCb5() = walls.filter { it.product == ProductType.ROE_CARBON5 }
    private fun getCb8() = walls.filter { it.product == ProductType.ROE_CARBON8 }

    // ── Wall filters by rigging ──
    private fun getGpHanging() = getGp().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpFloor() = getGp().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getGpHFloor() = getGpH().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getGpHHanging() = getGpH().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpCHanging() = getGpC().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpCFloor() = getGpC().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getBoHanging() = getBoAll().filter { it.rigging == RiggingMethod.HANGING }
    private fun getBoFloor() = getBoAll().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getCbHanging() = getCb().filter { it.rigging == RiggingMethod.HANGING }
    private fun getCbFloor() = getCb().filter { it.rigging == RiggingMethod.FLOOR }

    /**
     * Builds a GearItem from the calculator's short argument names. Spare and case counts default
     * to zero and notes default to empty, which is how most rigging and power lines are added.
     */
    private fun item(
        name: String, cat: GearItem.GearCategory, calc: Int,
        spare: Int = 0, cases: Int = 0, notes: String = ""
    ) = GearItem(name = name, category = cat, calculatedQty = calc,
        spareQty = spare, cases = cases, notes = notes)

    // Helpers that filter the walls and groups and total up panels, ports, power and truss counts.
    private val cb: List<ScreenWall> @JvmName("cbProp") get() = getCb()
    private val gpFloor: List<ScreenWall> @JvmName("gpFloorProp") get() = getGpFloor()
    private val gpHFloor: List<ScreenWall> @JvmName("gpHFloorProp") get() = getGpHFloor()
    private val boFloor: List<ScreenWall> @JvmName("boFloorProp") get() = getBoFloor()
    private val cbFloor: List<ScreenWall> @JvmName("cbFloorProp") get() = getCbFloor()

    // ── Number of cases for qty items at per items to a case, rounded up ──
    private fun cs(qty: Int, per: Int) = if (qty > 0) ceil(qty.toDouble() / per).toInt() else 0

    // ── Helper: groups for a given processor type ──
    private fun groupsOf(type: ProcessorType) = ledGroups.filter { it.walls.firstOrNull()?.processorType == type }

    // ── Pool-aware unit count ──
    private fun poolAwareUnitCountOf(type: ProcessorType): Int {
        val typeGroups = groupsOf(type)
        val pooled = linkedMapOf<UUID, MutableList<ProcessorGroup>>()
        var count = 0
        for (pg in typeGroups) {
            val pid = pg.walls.firstOrNull()?.processorPoolID
            if (pid != null) pooled.getOrPut(pid) { mutableListOf() }.add(pg)
            else count += pg.processorsFromWiring ?: pg.processorsNeeded
        }
        for ((_, pool) in pooled) {
            // pool[0] always exists and its first wall has a non-null pool ID, because a group
            // only enters a pool list through that branch. So the !! cannot fail here.
            count += ProcessorPool(pool[0].walls.first().processorPoolID!!, pool).unitsNeeded
        }
        return count
    }

    // ── Derived facts ──
    private val ledWalls: List<ScreenWall> get() = walls.filter { !it.isProjector }
    private val ledGroups: List<ProcessorGroup> get() = groups.filter { it.walls.firstOrNull()?.isProjector != true }  // groups without walls count as LED

    private val totalColumns: Int get() = ledWalls.sumOf { it.widthPanels }
    private val redundantColumns: Int get() = ledWalls.filter { it.redundancy }.sumOf { it.widthPanels }

    private val cbColumns: Int get() = cb.sumOf { it.widthPanels }

    /**
     * Counts LED floor walls of any product. It gates the whole floor rigging block and sets how
     * many levels and mallets are listed.
     */
    private val floorScreenCount: Int get() = ledWalls.count { it.rigging == RiggingMethod.FLOOR }

    // Wiring-aware signal port counts (first wall's portsFromWiring, else the walls' summed portsNeeded)
    private val totalSignalPorts: Double get() = ledGroups.sumOf {
        // A group's first wall's portsFromWiring wins over the summed estimate of the whole group;
        // walls with null portsNeeded add nothing. The result is a Double and can be fractional,
        // so callers round it up.
        it.walls.firstOrNull()?.portsFromWiring ?: it.walls.mapNotNull { w -> w.portsNeeded }.sum()
    }
    /**
     * Only groups whose first wall has redundancy set are counted. This subset is halved later to
     * size the redundant cable runs.
     */
    private val redundantSignalPorts: Double get() = ledGroups.filter { it.walls.firstOrNull()?.redundancy == true }.sumOf {
        it.walls.firstOrNull()?.portsFromWiring ?: it.walls.mapNotNull { w -> w.portsNeeded }.sum()
    }

    /**
     * Ceiling of half the width: width 4 gives 2 bars and width 5 gives 3. This equals the 2W bars
     * plus the 1W bar that calculate() lists for the same wall.
     */
    private fun baseBars(w: ScreenWall) = w.widthPanels / 2 + (if (w.widthPanels % 2 != 0) 1 else 0)
    /**
     * One truss per bar, plus one more when the width is even, so the count is floor(width / 2) +
     * 1. Width 4 gives 3 truss and width 5 gives 3 truss.
     */
    private fun baseTruss(w: ScreenWall) = baseBars(w) + (if (w.widthPanels % 2 == 0) 1 else 0)

    /**
     * GRAPHITE and GRAPHITE_HALF floor walls share one bar and truss pool.
     */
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
    /**
     * Only the three floor product lines add base truss. Floor walls of other products add none.
     */
    private val totalFloorBaseTruss: Int get() = gpFloorBaseTruss + boFloorBaseTruss + cbFloorBaseTruss

    /**
     * The back truss line takes at most backTrussInventory units.
     */
    private val backTrussUsed: Int get() = minOf(totalFloorBaseTruss, backTrussInventory)
    /**
     * The universal line takes whatever exceeds the back truss inventory and never goes below
     * zero.
     */
    private val universalTrussUsed: Int get() = maxOf(0, totalFloorBaseTruss - backTrussInventory)
    /**
     * Always equals totalFloorBaseTruss, because min(n, cap) + max(0, n - cap) = n. It sets the
     * wood pad count.
     */
    private val totalBaseTrussUsed: Int get() = backTrussUsed + universalTrussUsed

    // Rear truss (total = sum of all four per-line rear truss counts)
    private val gpRearTrussCount: Int
        get() = gpFloor.sumOf { w -> baseTruss(w) * w.heightRows }
    /**
     * Half-height and BO floor walls use (rows - 1) / 2 in integer division. Rows 5 give 2, rows 2
     * give 0, and a single row gives 0.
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
     * Three-phase line current I = P / (√3 × V). For example, 75 000 W / (1.732 × 208) ≈ 208.2 A.
     * With zero load it returns 0 instead of dividing.
     */
    private val totalPowerAmps: Double get() = if (totalPowerWatts > 0) totalPowerWatts / (kotlin.math.sqrt(3.0) * 208.0) else 0.0

    // Function-style access to the derived facts above, as calculate() and evaluateTemplates() call them.
    @JvmName("ledWallsFn") private fun getLedWalls() = ledWalls
    @JvmName("ledGroupsFn") private fun getLedGroups() = ledGroups
    @JvmName("cbColumnsFn") private fun getCbColumns() = cbColumns
    @JvmName("floorScreenCountFn") private fun getFloorScreenCount() = floorScreenCount
    @JvmName("totalSignalPortsFn") private fun getTotalSignalPorts() = totalSignalPorts
    @JvmName("redundantSignalPortsFn") private fun getRedundantSignalPorts() = redundantSignalPorts
    @JvmName("cbFloorBaseBarsFn") private fun getCbFloorBaseBars() = cbFloorBaseBars
    @JvmName("backTrussUsedFn") private fun getBackTrussUsed() = backTrussUsed
    @JvmName("universalTrussUsedFn") private fun getUniversalTrussUsed() = universalTrussUsed
    @JvmName("totalRearTrussCountFn") private fun getTotalRearTrussCount() = totalRearTrussCount
    @JvmName("cbRearTrussCountFn") private fun getCbRearTrussCount() = cbRearTrussCount
    @JvmName("totalBaseTrussUsedFn") private fun getTotalBaseTrussUsed() = totalBaseTrussUsed
    @JvmName("totalPowerAmpsFn") private fun getTotalPowerAmps() = totalPowerAmps

    /**
     * Calculate and return the full ordered gear list for the current screen set.
     *
     * @param stockQuantity optional function (name) → Int? that returns the user's stock quantity
     *   for a given item name, or null if not in stock inventory. Used to split cable runs
     *   against the stock on hand.
     */
    fun calculate(stockQuantity: ((String) -> Int?)? = null): List<GearItem> {
        val stockLookup = stockQuantity
        val items = mutableListOf<GearItem>()

        // ── Graphite fixtures ────────────────────────────────────────────
        val gp = getGp(); val gpFull = gp.sumOf { it.fullTileCount }
        val gpHalf = gp.sumOf { it.halfTileCount }
        val gpHProd = getGpH().sumOf { it.totalPanelCount }
        val gpHalfAll = gpHalf + gpHProd

        // Full-size tiles displaced by special tiles on a full first/last row
        val gpFullRowCorners = gp.sumOf { w ->
            w.activeCornerTiles.count { c -> if (c.isTop) !w.firstRowHalf else !w.lastRowHalf }
        }
        val gpFullRowTriangles = gp.sumOf { w ->
            w.activeTriangleTiles.count { t -> if (t.isTop) !w.firstRowHalf else !w.lastRowHalf }
        }
        val gpFullRowBigTriangles = gp.sumOf { w ->
            w.activeBigTriangleTiles.count { t -> if (t.isTop) !w.firstRowHalf else !w.lastRowHalf }
        }
        // Full tiles in the column next to a special tile, swapped for half tiles
        val gpFullRowCornerNeighbors = gp.sumOf { w ->
            val active = w.activeCornerTiles.filter { c -> if (c.isTop) !w.firstRowHalf else !w.lastRowHalf }
            // Set of (top or bottom, column) slots holding a corner tile. Left tiles sit in column
            // 0 and right tiles in column width - 1.
            val cornerCols = active.map { c -> Pair(c.isTop, if (c.isLeft) 0 else w.widthPanels - 1) }.toSet()
            active.count { c ->
                val nbCol = if (c.isLeft) 1 else w.widthPanels - 2
                // A neighbour counts only if it is inside the wall and not itself holding a corner
                // tile. On a 2-wide wall with TL and TR both active, each neighbour is the other
                // corner, so 0 are counted. On a 1-wide wall the neighbour falls outside the wall.
                nbCol in 0 until w.widthPanels && Pair(c.isTop, nbCol) !in cornerCols
            }
        }
        // Same rule for triangle tiles, using a separate set. A triangle next to a corner tile
        // still counts its neighbour.
        val gpFullRowTriangleNeighbors = gp.sumOf { w ->
            val active = w.activeTriangleTiles.filter { t -> if (t.isTop) !w.firstRowHalf else !w.lastRowHalf }
            val triCols = active.map { t -> Pair(t.isTop, if (t.isLeft) 0 else w.widthPanels - 1) }.toSet()
            active.count { t ->
                val nbCol = if (t.isLeft) 1 else w.widthPanels - 2
                nbCol in 0 until w.widthPanels && Pair(t.isTop, nbCol) !in triCols
            }
        }
        // Full tiles left after removing specials and their swapped neighbours. For example, 40
        // full tiles with one full-row corner that has a neighbour gives 40 - 1 - 1 = 38. The FULL
        // line is only added when this is positive.
        val gpFullNet = gpFull - gpFullRowCorners - gpFullRowCornerNeighbors -
                        gpFullRowTriangles - gpFullRowTriangleNeighbors - gpFullRowBigTriangles

        // Companion half tiles at the top and bottom of each column
        val gpCompanionHalfTiles = gp.sumOf { w ->
            (0 until w.widthPanels).sumOf { col ->
                (if (w.hasTopCompanion(col)) 1 else 0) + (if (w.hasBottomCompanion(col)) 1 else 0)
            }
        }

        // Special tiles per corner position, one per wall
        val rcTL = (getGp() + getGpH()).count { it.activeCornerTiles.contains(CornerPosition.TL) }
        val rcTR = (getGp() + getGpH()).count { it.activeCornerTiles.contains(CornerPosition.TR) }
        val rcBL = (getGp() + getGpH()).count { it.activeCornerTiles.contains(CornerPosition.BL) }
        val rcBR = (getGp() + getGpH()).count { it.activeCornerTiles.contains(CornerPosition.BR) }
        val rcTotal = rcTL + rcTR + rcBL + rcBR
        val triTL = (getGp() + getGpH()).count { it.activeTriangleTiles.contains(TrianglePosition.TL) }
        val triTR = (getGp() + getGpH()).count { it.activeTriangleTiles.contains(TrianglePosition.TR) }
        val triBL = (getGp() + getGpH()).count { it.activeTriangleTiles.contains(TrianglePosition.BL) }
        val triBR = (getGp() + getGpH()).count { it.activeTriangleTiles.contains(TrianglePosition.BR) }
        val bigTriTL = (getGp() + getGpH()).count { it.activeBigTriangleTiles.contains(BigTrianglePosition.TL) }
        val bigTriTR = (getGp() + getGpH()).count { it.activeBigTriangleTiles.contains(BigTrianglePosition.TR) }
        val bigTriBL = (getGp() + getGpH()).count { it.activeBigTriangleTiles.contains(BigTrianglePosition.BL) }
        val bigTriBR = (getGp() + getGpH()).count { it.activeBigTriangleTiles.contains(BigTrianglePosition.BR) }
        val bigTriTotal = bigTriTL + bigTriTR + bigTriBL + bigTriBR

        // HALF-size tiles displaced per special tile
        // On ProductType.GRAPHITE_HALF walls every special tile replaces a half tile.
        // On other walls, a special at a half boundary row replaces a half tile.
        var cornerHalfDelta = 0
        for (w in getGp() + getGpH())
            for (c in w.activeCornerTiles)
                if (w.product == ProductType.GRAPHITE_HALF) cornerHalfDelta += -1
                else if (if (c.isTop) w.firstRowHalf else w.lastRowHalf) cornerHalfDelta += -1
        var triHalfDelta = 0
        for (w in getGp() + getGpH())
            for (t in w.activeTriangleTiles)
                if (w.product == ProductType.GRAPHITE_HALF) triHalfDelta += -1
                else if (if (t.isTop) w.firstRowHalf else w.lastRowHalf) triHalfDelta += -1
        var bigTriHalfDelta = 0
        for (w in getGp() + getGpH())
            for (t in w.activeBigTriangleTiles)
                if (w.product == ProductType.GRAPHITE_HALF) bigTriHalfDelta += -1
                else if (if (t.isTop) w.firstRowHalf else w.lastRowHalf) bigTriHalfDelta += -1

        // Half tiles after specials, plus companions, plus the neighbour full tiles swapped for
        // halves. For example, 10 halves - 1 half-row corner + 2 companions + 1 corner neighbour =
        // 12.
        val gpHalfNet = gpHalfAll + cornerHalfDelta + triHalfDelta + bigTriHalfDelta + gpCompanionHalfTiles + gpFullRowCornerNeighbors + gpFullRowTriangleNeighbors

        // Other products take whole-wall totalPanelCount, with no special-tile adjustment.
        val gpCTotal  = getGpC().sumOf { it.totalPanelCount }
        val cbTotal   = getCb().sumOf { it.totalPanelCount }
        val boTotal   = getBo().sumOf { it.totalPanelCount }
        val bo2Total  = getBo2().sumOf { it.totalPanelCount }
        val abTotal   = getAb().sumOf { it.totalPanelCount }
        val dm39Total = getDm39().sumOf { it.totalPanelCount }
        val dm26Total = getDm26().sumOf { it.totalPanelCount }
        val bp3Total  = getBp3().sumOf { it.totalPanelCount }
        val bp2Total  = getBp2().sumOf { it.totalPanelCount }
        val cb5Total  = getCb5().sumOf { it.totalPanelCount }
        val cb8Total  = getCb8().sumOf { it.totalPanelCount }

        // ── FIXTURES ──────────────────────────────────────────────────────

        if (gpFullNet > 0)
            items.add(item("ROE GP 2.6mm LED Tile (FULL)", FIXTURES, gpFullNet, 8,
                cs(gpFullNet + 8, 8),
                "500mm×1000mm · 8/case · 192×384px · 320W · 1500 nits"))
        // Half tiles pack 16 per case, so 12 needed plus 8 spares gives 2 cases.
        if (gpHalfNet > 0)
            items.add(item("ROE GP 2.6mm LED Tile (HALF)", FIXTURES, gpHalfNet, 8,
                cs(gpHalfNet + 8, 16),
                "500mm×500mm · 16/case · 192×192px · 160W · 1500 nits"))
        if (gpCTotal > 0)
            items.add(item("ROE GP 2.6mm LED Corner Tile", FIXTURES, gpCTotal, 8,
                cs(gpCTotal + 8, 6),
                "500mm×500mm · 6/case · 192×192px · 160W · 7kg · 1500 nits"))

        // Round corner tiles (per-corner rows)
        if (rcTL > 0) items.add(item("ROE GP 2.6mm LED Round Corner Tile (TL)", FIXTURES, rcTL, 2, cs(rcTL + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg"))
        if (rcTR > 0) items.add(item("ROE GP 2.6mm LED Round Corner Tile (TR)", FIXTURES, rcTR, 2, cs(rcTR + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg"))
        if (rcBL > 0) items.add(item("ROE GP 2.6mm LED Round Corner Tile (BL)", FIXTURES, rcBL, 2, cs(rcBL + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg"))
        if (rcBR > 0) items.add(item("ROE GP 2.6mm LED Round Corner Tile (BR)", FIXTURES, rcBR, 2, cs(rcBR + 2, 5), "500mm×500mm · 5/case · 100W · 7.2kg"))

        // Triangle tiles (per-corner rows)
        if (triTL > 0) items.add(item("ROE GP 2.6mm LED Triangle Tile (TL)", FIXTURES, triTL, 2, cs(triTL + 2, 5), "500mm×500mm · 5/case"))
        if (triTR > 0) items.add(item("ROE GP 2.6mm LED Triangle Tile (TR)", FIXTURES, triTR, 2, cs(triTR + 2, 5), "500mm×500mm · 5/case"))
        if (triBL > 0) items.add(item("ROE GP 2.6mm LED Triangle Tile (BL)", FIXTURES, triBL, 2, cs(triBL + 2, 5), "500mm×500mm · 5/case"))
        if (triBR > 0) items.add(item("ROE GP 2.6mm LED Triangle Tile (BR)", FIXTURES, triBR, 2, cs(triBR + 2, 5), "500mm×500mm · 5/case"))

        // Big triangle tiles (per-corner rows)
        if (bigTriTL > 0) items.add(item("ROE GP 2.6mm LED BIG Triangle Tile (TL)", FIXTURES, bigTriTL, 2, cs(bigTriTL + 2, 5), "500mm×500mm · 5/case"))
        if (bigTriTR > 0) items.add(item("ROE GP 2.6mm LED BIG Triangle Tile (TR)", FIXTURES, bigTriTR, 2, cs(bigTriTR + 2, 5), "500mm×500mm · 5/case"))
        if (bigTriBL > 0) items.add(item("ROE GP 2.6mm LED BIG Triangle Tile (BL)", FIXTURES, bigTriBL, 2, cs(bigTriBL + 2, 5), "500mm×500mm · 5/case"))
        if (bigTriBR > 0) items.add(item("ROE GP 2.6mm LED BIG Triangle Tile (BR)", FIXTURES, bigTriBR, 2, cs(bigTriBR + 2, 5), "500mm×500mm · 5/case"))

        // Corner brackets for round and triangle tiles
        // Brackets 1-3: TR and BL tiles
        // Brackets 4-6: TL and BR tiles
        val cbracket123 = rcTR + rcBL + triTR + triBL
        val cbracket456 = rcTL + rcBR + triTL + triBR
        if (cbracket123 > 0) {
            items.add(item("ROE GP2 Triangle/Round (1) Corner Bracket", RIGGING_HARDWARE, cbracket123))
            items.add(item("ROE GP2 Triangle/Round (2) Corner Bracket", RIGGING_HARDWARE, cbracket123))
            items.add(item("ROE GP2 Triangle/Round (3) Corner Bracket", RIGGING_HARDWARE, cbracket123))
        }
        if (cbracket456 > 0) {
            items.add(item("ROE GP2 Triangle/Round (4) Corner Bracket", RIGGING_HARDWARE, cbracket456))
            items.add(item("ROE GP2 Triangle/Round (5) Corner Bracket", RIGGING_HARDWARE, cbracket456))
            items.add(item("ROE GP2 Triangle/Round (6) Corner Bracket", RIGGING_HARDWARE, cbracket456))
        }

        // Replacement modules: 4/full, 4/half, 2/corner, 2/round corner
        val gpMods = (gpFullNet + gpHalfNet) * 4 + gpCTotal * 2 + rcTotal * 2
        if (gpMods > 0) {
            val spare = ceil(gpMods * 0.1).toInt()
            items.add(item("GP2.6 Replacement Modules", FIXTURES, spare, 0, cs(spare, 21), "10% spare · 4 mods/full tile"))
        }
        // Spare is 5% rounded up but never under 4. 100 tiles give 5, and 30 tiles give ceil(1.5)
        // = 2, raised to 4. The same rule repeats for each product below.
        if (cbTotal > 0) {
            val spare = maxOf(4, ceil(cbTotal * 0.05).toInt())
            items.add(item("ROE CB3 3.75mm LED Tile", FIXTURES, cbTotal, spare, cs(cbTotal + spare, 7), "600mm×1200mm · 7/case · 540W"))
        }
        if (boTotal > 0) {
            val spare = maxOf(4, ceil(boTotal * 0.05).toInt())
            items.add(item("ROE BO3 3.47mm LED Tile", FIXTURES, boTotal, spare, cs(boTotal + spare, 8), "500mm×500mm · 8/case · 170W"))
        }
        if (bo2Total > 0) {
            val spare = maxOf(4, ceil(bo2Total * 0.05).toInt())
            items.add(item("ROE BO2 2.84mm LED Tile", FIXTURES, bo2Total, spare, cs(bo2Total + spare, 8), "500mm×500mm · 8/case · 160W"))
        }
        // This line adds no spares, and its cases cover the tiles alone.
        if (abTotal > 0) items.add(item("Absen PL 2.5 Tiles", FIXTURES, abTotal, 0, cs(abTotal, 8), "1500 nits"))
        if (dm39Total > 0) {
            val spare = maxOf(4, ceil(dm39Total * 0.05).toInt())
            items.add(item("ROE Diamond 3.9mm LED Tile", FIXTURES, dm39Total, spare, cs(dm39Total + spare, 8), "500mm×500mm · 8/case · 150W"))
        }
        if (dm26Total > 0) {
            val spare = maxOf(4, ceil(dm26Total * 0.05).toInt())
            items.add(item("ROE Diamond 2.6mm LED Tile", FIXTURES, dm26Total, spare, cs(dm26Total + spare, 8), "500mm×500mm · 8/case · 180W"))
        }
        if (bp3Total > 0) {
            val spare = maxOf(4, ceil(bp3Total * 0.05).toInt())
            items.add(item("ROE Black Pearl 3mm LED Tile", FIXTURES, bp3Total, spare, cs(bp3Total + spare, 8), "500mm×500mm · 8/case · 170W"))
        }
        if (bp2Total > 0) {
            val spare = maxOf(4, ceil(bp2Total * 0.05).toInt())
            items.add(item("ROE Black Pearl 2 V2 LED Tile", FIXTURES, bp2Total, spare, cs(bp2Total + spare, 8), "500mm×500mm · 8/case · 190W"))
        }
        if (cb5Total > 0) {
            val spare = maxOf(4, ceil(cb5Total * 0.05).toInt())
            items.add(item("ROE Carbon 5mm LED Tile", FIXTURES, cb5Total, spare, cs(cb5Total + spare, 7), "600mm×1200mm · 7/case · 500W"))
        }
        if (cb8Total > 0) {
            val spare = maxOf(4, ceil(cb8Total * 0.05).toInt())
            items.add(item("ROE Carbon 8mm LED Tile", FIXTURES, cb8Total, spare, cs(cb8Total + spare, 7), "600mm×1200mm · 7/case · 430W"))
        }

        // Custom products — group by customSpec.id
        val customWalls = walls.filter { it.product == ProductType.CUSTOM }
        val customGroups: Map<UUID, List<ScreenWall>> = customWalls.groupBy { it.customSpec?.id ?: UUID.randomUUID() }
        for ((_, groupWalls) in customGroups) {
            val name = groupWalls.firstOrNull()?.customSpec?.displayName ?: "Custom LED Tile"
            val total = groupWalls.sumOf { it.totalPanelCount }
            if (total > 0) {
                val spare = maxOf(2, ceil(total * 0.05).toInt())
                items.add(item(name, FIXTURES, total, spare, 0, "Custom product"))
            }
        }

        // Projectors
        val projWalls = walls.filter { it.product == ProductType.PROJECTOR }
        
        // HD Projectors
        val hdWalls = projWalls.filter { it.projectorSpec?.resolution?.gearListName == "HD Projector" }
        val hdCount = hdWalls.sumOf { it.widthPanels * it.heightRows }
        if (hdCount > 0) {
            items.add(item("HD Projector", FIXTURES, hdCount, notes = "720p / 1080p / WXGA / WUXGA / WQHD"))
        }
        
        // 4K Projectors
        val fkWalls = projWalls.filter { it.projectorSpec?.resolution?.gearListName == "4K Projector" }
        val fkCount = fkWalls.sumOf { it.widthPanels * it.heightRows }
        if (fkCount > 0) {
            items.add(item("4K Projector", FIXTURES, fkCount, notes = "3840×2160 or DCI 4K"))
        }

        // ── GP2 hanging ───────────────────────────────────────────────────
        val gp2xH = (getGpHanging()+getGpHHanging()).sumOf{it.widthPanels/2}
        val gp1xH = (getGpHanging()+getGpHHanging()).count{it.widthPanels%2!=0}
        if (gp2xH>0) items.add(item("ROE GP Hanging Bar (2W)", RIGGING_HANGING, gp2xH, 2, cs(gp2xH,12), "1m · 8.4 kg"))
        if (gp1xH>0) items.add(item("ROE GP Hanging Bar (1W)", RIGGING_HANGING, gp1xH, 0, cs(gp1xH,24), "0.5m · 5 kg"))
        // Corner-product walls take one combined bar or foot per column. Hanging and floor walls
        // appear as two separate lines under different categories.
        val gpCHangingCols = getGpCHanging().sumOf{it.widthPanels}
        if (gpCHangingCols>0) items.add(item("ROE GP Hanging Bar / Foot (Corner)", RIGGING_HANGING, gpCHangingCols, notes = "1 per column"))

        // ── CB3 hanging ───────────────────────────────────────────────────
        val cb2xH = getCbHanging().sumOf{it.widthPanels/2}
        val cb1xH = getCbHanging().count{it.widthPanels%2!=0}
        if (cb2xH>0) items.add(item("ROE CB 1.2m Hanger", RIGGING_HANGING, cb2xH, 2, cs(cb2xH,12), "1.2m · 9 kg"))
        if (cb1xH>0) items.add(item("ROE CB .6m Hanger", RIGGING_HANGING, cb1xH, 1, cs(cb1xH,24), "0.6m · 4.5 kg"))

        // ── BO3 hanging ───────────────────────────────────────────────────
        val bo2xH = getBoHanging().sumOf{it.widthPanels/2}
        val bo1xH = getBoHanging().count{it.widthPanels%2!=0}
        if (bo2xH>0) items.add(item("ROE BO Hanging Bar (2W)", RIGGING_HANGING, bo2xH, 0, cs(bo2xH,12), "1m · 7.7 kg"))
        if (bo1xH>0) items.add(item("ROE BO Hanging Bar (1W)", RIGGING_HANGING, bo1xH, 0, cs(bo1xH,24), "0.5m · 5 kg"))

        // ── Floor / ground rigging ────────────────────────────────────────
        // Corner hanging bars (floor)
        val gpCFloorCols = getGpCFloor().sumOf{it.widthPanels}
        if (gpCFloorCols>0) items.add(item("ROE GP Hanging Bar / Foot (Corner)", RIGGING_FLOOR, gpCFloorCols, notes = "1 per column"))

        // Bars, trusses, and bags for floor-standing screens
        if (getFloorScreenCount()>0) {
            // Bars: one 2W bar per pair of columns, one 1W bar for an odd column
            val gp2xF = (getGpFloor()+getGpHFloor()).sumOf{it.widthPanels/2}
            val gp1xF = (getGpFloor()+getGpHFloor()).count{it.widthPanels%2!=0}
            if (gp2xF>0) items.add(item("ROE GP Base Bar (2W)", RIGGING_FLOOR, gp2xF, notes = "1m · 8.7 kg"))
            if (gp1xF>0) items.add(item("ROE GP Base Bar (1W)", RIGGING_FLOOR, gp1xF, notes = "0.5m · 5.4 kg"))
            // CB floor walls use only the one-wide bar, at baseBars per wall. Width 5 gives 3.
            if (getCbFloorBaseBars()>0) items.add(item("ROE CB Base Bar (1W)", RIGGING_FLOOR, getCbFloorBaseBars(), notes = "0.6m · 4.8 kg"))
            val bo2xF = getBoFloor().sumOf{it.widthPanels/2}
            val bo1xF = getBoFloor().count{it.widthPanels%2!=0}
            if (bo2xF>0) items.add(item("ROE BO Base Bar (2W)", RIGGING_FLOOR, bo2xF, notes = "1m · 11.9 kg"))
            if (bo1xF>0) items.add(item("ROE BO Base Bar (1W)", RIGGING_FLOOR, bo1xF, notes = "0.5m · 7.7 kg"))

            // Base trusses
            if (getBackTrussUsed()>0) items.add(item("ROE Back (GP/BO) Base Truss", RIGGING_FLOOR, getBackTrussUsed(), notes = "Standard · 6.4 kg"))
            if (getUniversalTrussUsed()>0) items.add(item("ROE Universal Base Truss", RIGGING_FLOOR, getUniversalTrussUsed(), notes = "For CB/BO/GP · 6.9 kg"))

            // Rear trusses, one rear bridge each
            val totalRearTrussCount = getTotalRearTrussCount()
            if (totalRearTrussCount>0) items.add(item("ROE 1M Rear Truss", RIGGING_FLOOR, totalRearTrussCount, notes = "Standard · 2.3 kg"))
            if (totalRearTrussCount>0) items.add(item("ROE Rear Bridge", RIGGING_FLOOR, totalRearTrussCount, notes = "1.1 kg"))

            // CB Rear Bridge adapters
            if (getCbRearTrussCount()>0) items.add(item("ROE Rear Bridge Adapter (CB)", RIGGING_FLOOR, getCbRearTrussCount(), notes = "CB Only · 0.6 kg"))

            // LED bags: 2 per base bar per row for GP and CB, 1 for BO
            val gpBags = (getGpFloor()+getGpHFloor()).sumOf{baseBars(it)*2*it.heightRows}
            val cbBags = getCbFloor().sumOf{baseBars(it)*2*it.heightRows}
            val boBags = getBoFloor().sumOf{baseBars(it)*it.heightRows}
            val totalBags = gpBags+cbBags+boBags
            if (totalBags>0) items.add(item("50lb Black LED bag", RIGGING_FLOOR, totalBags, notes = "22.7 kg"))
        }

        // ── Carbon flat connectors ─────────────────────────────────────────
        val allCarbonWalls = getCb() + getCb5() + getCb8()
        if (allCarbonWalls.isNotEmpty()) {
            // 4-way FLAT connectors: (W-1) * H per screen.
            val total4pt = allCarbonWalls.sumOf { (it.widthPanels - 1) * it.heightRows }
            // 2-way FLAT connectors: W + 2H - 1 per screen.
            val total2pt = allCarbonWalls.sumOf { it.widthPanels + 2 * it.heightRows - 1 }
            if (total4pt > 0) {
                val spare = maxOf(2, ceil(total4pt * 0.05).toInt())
                items.add(item("ROE CB 4-way FLAT Connector", RIGGING_HARDWARE, total4pt, spare, notes = "(W−1)×H per screen"))
            }
            if (total2pt > 0) {
                val spare = maxOf(2, ceil(total2pt * 0.05).toInt())
                items.add(item("ROE CB 2-way FLAT Connector", RIGGING_HARDWARE, total2pt, spare, notes = "W+2H−1 per screen"))
            }
        }

        // ── Signal wiring components ───────────────────────────────────────
        val heliosGroups   = groupsOf(MEGAPIXEL_HELIOS)
        val totalHelios    = heliosGroups.sumOf { it.processorsNeeded }
        val totalSX40      = groupsOf(BROMPTON_SX40).sumOf{it.processorsNeeded}
        val totalSQ200     = groupsOf(BROMPTON_SQ200).sumOf{it.processorsNeeded}
        val totalM2B       = groupsOf(BROMPTON_M2B).sumOf{it.processorsNeeded}
        val totalS8        = groupsOf(BROMPTON_S8).sumOf{it.processorsNeeded}
        val totalMCTRL4K   = groupsOf(NOVA_MCTRL4K).sumOf{it.processorsNeeded}
        val totalVX1000    = groupsOf(NOVA_VX1000).sumOf{it.processorsNeeded}
        val totalVX4S      = groupsOf(NOVA_VX4S).sumOf{it.processorsNeeded}
        val totalMCTRL660  = groupsOf(NOVA_MCTRL660_PRO).sumOf{it.processorsNeeded}
        val totalCLX4      = groupsOf(COLORLIGHT_X4).sumOf{it.processorsNeeded}
        val totalCLX16     = groupsOf(COLORLIGHT_X16).sumOf{it.processorsNeeded}
        val totalCLX20     = groupsOf(COLORLIGHT_X20).sumOf{it.processorsNeeded}
        val totalCLX26     = groupsOf(COLORLIGHT_X26).sumOf{it.processorsNeeded}
        val totalCLX40     = groupsOf(COLORLIGHT_X40).sumOf{it.processorsNeeded}
        // XD boxes for SX40, QD-S boxes for SQ200
        val totalXD        = groupsOf(BROMPTON_SX40).sumOf{it.xdBoxesNeeded}
        val totalQDS       = groupsOf(BROMPTON_SQ200).sumOf{it.xdBoxesNeeded}

        // Sum of every processor type, used for the HDMI cable line. Distribution boxes are not
        // included.
        val totalProcessors = totalSX40+totalSQ200+totalM2B+totalS8+totalMCTRL4K+totalVX1000+totalVX4S+totalMCTRL660+totalCLX4+totalCLX16+totalCLX20+totalCLX26+totalCLX40+totalHelios

        // One spare and one case per unit, so the case count equals the unit count.
        if (totalSX40 > 0) {
            items.add(item("Brompton Tessera SX40 Processor", SIGNAL, totalSX40, 1, totalSX40,
                "4×10GbE outputs → XD boxes"))
        }
        if (totalSQ200>0) items.add(item("Brompton Tessera SQ200 Processor", SIGNAL, totalSQ200, 1, totalSQ200,"2×100G QSFP28 → QD-S box · 36M px"))
        if (totalM2B>0)   items.add(item("Brompton Tessera M2B Processor", SIGNAL, totalM2B, 0,0,"4×1GbE direct · 1080p · Legacy"))
        if (totalS8>0)    items.add(item("Brompton Tessera S8 Processor", SIGNAL, totalS8, 0,0,"8×1GbE direct · 4K · 4.5M px"))
        // Cases are sized on needed boxes only, 4 per case, not counting the 2 spares. 9 boxes
        // give 3 cases.
        if (totalXD>0)    items.add(item("Brompton Tessera XD Distribution Unit", SIGNAL, totalXD, 2, cs(totalXD,4), "10 ports/box · 1GbE RJ45"))
        if (totalQDS>0)   items.add(item("Brompton QD-S Distribution Unit", SIGNAL, totalQDS, 2, cs(totalQDS,4), "12×10G SFP+ · 5.25M px/port"))
        if (totalMCTRL4K>0) items.add(item("Novastar MCTRL4K Processor", SIGNAL, totalMCTRL4K, 0,0,"16×1GbE · 8.8M px"))
        if (totalVX1000>0) items.add(item("Novastar VX1000 Video Controller", SIGNAL, totalVX1000, 0,0,"10×1GbE · 4.65M px"))
        if (totalVX4S>0)   items.add(item("Novastar VX4S Processor (Legacy)", SIGNAL, totalVX4S, 0,0,"4×1GbE · Legacy"))
        if (totalMCTRL660>0) items.add(item("Novastar MCTRL660 Pro Processor", SIGNAL, totalMCTRL660, 0,0,"6×1GbE · 2.3M px"))
        if (totalCLX4>0)   items.add(item("Colorlight X4 Processor", SIGNAL, totalCLX4, 0,0,"4×1GbE · 8-bit"))
        if (totalCLX16>0)  items.add(item("Colorlight X16 Processor", SIGNAL, totalCLX16, 0,0,"16×1GbE · 8-bit"))
        if (totalCLX20>0)  items.add(item("Colorlight X20 Processor", SIGNAL, totalCLX20, 0,0,"20×1GbE · 8-bit"))
        if (totalCLX26>0)  items.add(item("Colorlight X26 Processor", SIGNAL, totalCLX26, 0,0,"26×1GbE · 8-bit"))
        if (totalCLX40>0)  items.add(item("Colorlight X40 Processor", SIGNAL, totalCLX40, 0,0,"40×1GbE · 8-bit"))
        // The processor line and its fiber line are added only when Helios units exist.
        if (totalHelios>0) {
        items.add(item("Megapixel VR Helios Processor", SIGNAL, totalHelios, 0,0,"8×10GbE SFP+ → 8 switches × 12 ports · 35.3M px"))
        // One 10GbE LC SM fiber cable per switch; redundant processors double the count.
        val totalHeliosSwitches = heliosGroups.sumOf { g ->
            val primary: ScreenWall = g.walls.firstOrNull() ?: return@sumOf 0
            val baseCount = g.baseProcessorCount
            val redundancyMult = if (primary.processorRedundancy) 2 else 1
            val sw = primary.signalWiring
            // With port assignments: count distinct processor/section pairs on the base processors.
            if (sw != null && sw.assignments.isNotEmpty()) {
                sw.assignments
                    .filter { it.portID.processorIndex < baseCount }
                    .map { "${it.portID.processorIndex}:${it.portID.xdSection.rawValue}" }
                    .toSet().size * redundancyMult
            } else {
                // Estimate from portsNeeded: min(8, ceil(ports_per_proc/12)) switches per processor.
                val primaryPortsNeeded = ((primary.portsNeeded ?: 0.0) / redundancyMult).toInt()
                val portsPerProc = ceil(primaryPortsNeeded / maxOf(1, baseCount).toDouble()).toInt()
                val switchesPerProc = minOf(8, ceil(portsPerProc / 12.0).toInt())
                switchesPerProc * baseCount * redundancyMult
            }
        }
        items.add(item("10GbE LC Single Mode Fiber Cable (Helios to Switch)", SIGNAL, totalHeliosSwitches, 2, notes = "1 per switch"))
        } // end totalHelios > 0

        // 6' HDMI cables: one per processor plus an equal number of spares.
        if (totalProcessors > 0) items.add(item("6' HDMI Cable", SIGNAL, totalProcessors, totalProcessors, notes = "Source → Processor input · 2 per unit"))

        // GP jumpers: on single-row walls (panels per port - 1) per port,
        // otherwise one per column for each row after the first.
        val gpEthercon = (getGp()+getGpH()).sumOf { w ->
            if (w.heightRows == 1) {
                val extra = w.maxPanelsPerPort.toInt() - 1
                val needed = roundToInt(w.portsNeeded ?: 0.0)
                extra * needed
            } else {
                (w.heightRows - 1) * w.widthPanels
            }
        }

        // ── Ethercon Barrel: per CB3 column ──────────────────────────────
        if (getCbColumns() > 0) items.add(item("Ethercon Barrel", SIGNAL, getCbColumns(), notes = "1 per CB3 column"))

        // ── Ethercon Jumpers ──────────────────────────────────────────────
        val boAllTotal = boTotal + bo2Total
        if (boAllTotal > 0) items.add(item("1' Ethercon Jumper", SIGNAL, boAllTotal, notes = "For BO · 1 per BO tile"))
        if (gpEthercon > 0) items.add(item("2' Ethercon Jumper (GP2)", SIGNAL, gpEthercon, 20, notes = "For GP · tile-to-tile"))

        // Signal port cables.
        //
        // ETS mode (the stock lookup knows the 33' Ethercon cable): primary ports get 33' runs,
        //   redundant ports get 50' runs, and whatever the stock can't cover goes to 25' runs.
        //   SX40 → XD fiber runs are then filled from 250', then 100', then the 500' reel.
        //
        // Otherwise: 1 Cat5e cable per signal port.
        run {
            // ETS mode depends only on whether the lookup returns a value for the 33' cable. A
            // null lookup, or a null result, selects the Cat5e path.
            val isEtsMode = stockLookup?.let { it("33' Ethercon Cable (UNSHIELDED)") != null } ?: false
            if (isEtsMode) {
                // (1) Split signal ports into 33'-primary and 50'-redundant runs.
                val totalSignalPorts = getTotalSignalPorts()
                val redundantSignalPorts = getRedundantSignalPorts()
                // Redundant ports are halved: half go to redundant runs and the rest stay with the
                // primary runs. Total 20 with 8 redundant gives ceil(20 - 4) = 16 primary and 4
                // redundant.
                val etsPrimary = ceil(totalSignalPorts - redundantSignalPorts / 2.0).toInt()
                val etsRedundant = ceil(redundantSignalPorts / 2.0).toInt()

                // (2) Fill from stock: 33' for primary, 50' for redundant;
                //     the shortfall of both becomes 25' runs.
                val stock33 = stockLookup("33' Ethercon Cable (UNSHIELDED)") ?: Int.MAX_VALUE
                val stock50 = stockLookup("50' Ethercon Cable (UNSHIELDED)") ?: Int.MAX_VALUE
                val e33 = min(etsPrimary, stock33)                         // primary port fill from 33'
                val e50 = min(etsRedundant, stock50)                       // redundant port fill from 50'
                // Only the part of each count that stock cannot cover goes to 25' runs. Primary 16
                // with 10 in stock gives 10 at 33'; redundant 4 with 6 in stock gives 4 at 50';
                // 25' runs = 6 + 0 = 6.
                val e25 = max(0, etsPrimary - stock33) + max(0, etsRedundant - stock50) // overflow to 25'

                if (e33 > 0) items.add(item("33' Ethercon Cable (UNSHIELDED)", SIGNAL, e33, 10,
                    notes = "1 per port · primary run"))
                if (e50 > 0) items.add(item("50' Ethercon Cable (UNSHIELDED)", SIGNAL, e50, 10,
                    notes = "1 per port · redundant run"))
                if (e25 > 0) items.add(item("25' Ethercon Cable (UNSHIELDED)", SIGNAL, e25, 5,
                    notes = "Overflow from 33'/50' runs"))

                // (3) SX40 → XD fiber runs.
                //     1 run per SX40 XD box (2 when the proc is redundant).
                val totalFiberRuns = groupsOf(BROMPTON_SX40).sumOf { group ->
                    val xdBoxes = group.xdBoxesNeeded
                    val procRedundant = group.walls.firstOrNull()?.processorRedundancy ?: false
                    xdBoxes * (if (procRedundant) 2 else 1)
                }
                if (totalFiberRuns > 0) {
                    // Allocate fiber fills in priority order: 250' → 100' → 500' reel.
                    val f250 = stockLookup("250' 4 Ch LC Single Mode Fiber Cable") ?: Int.MAX_VALUE
                    val f100 = stockLookup("100' 4 Ch LC Single Mode Fiber Cable") ?: Int.MAX_VALUE
                    val f500 = stockLookup("500' OpticalCON DUO Singlemode Fiber Tactical Cable w/Reel")
                        ?: Int.MAX_VALUE

                    // Fills in priority order. 7 runs with stock 3, 2 and 5 give 3 at 250', 2 at
                    // 100' and 2 on the 500' reel. Unlimited stock on 250' takes every run.
                    val fiber250 = min(totalFiberRuns, f250)
                    val fiberRem = max(0, totalFiberRuns - f250)
                    val fiber100 = min(fiberRem, f100)
                    val fiber500 = min(max(0, fiberRem - f100), f500)

                    if (fiber250 > 0) items.add(item("250' 4 Ch LC Single Mode Fiber Cable", SIGNAL, fiber250, 2,
                        notes = "SX40 → XD · 1 per box (2 if redundant proc)"))
                    if (fiber100 > 0) items.add(item("100' 4 Ch LC Single Mode Fiber Cable", SIGNAL, fiber100, 2,
                        notes = "SX40 → XD · overflow from 250'"))
                    if (fiber500 > 0) items.add(item("500' OpticalCON DUO Singlemode Fiber Tactical Cable w/Reel", SIGNAL, fiber500, 1,
                        notes = "SX40 → XD · overflow from 100'"))
                }
            } else {
                // Non-ETS path: one Cat5e per signal port.
                val totalCat5e = ceil(getTotalSignalPorts()).toInt()
                if (totalCat5e > 0) items.add(item("Ethernet Cat5e Cable", SIGNAL, totalCat5e, 5, notes = "1 per signal port"))
            }
        }

        // ── POWER WIRING ──────────────────────────────────────────────────

        // ── LED panel power jumpers ──
        if (boAllTotal > 0) items.add(item("1' TRUE1 Jumper (BO)", POWER, boAllTotal, notes = "For BO · 1 per BO tile"))
        // GP power jumpers match the GP Ethercon jumper count.
        if (gpEthercon > 0) items.add(item("2' TRUE1 Jumper (GP2)", POWER, gpEthercon, 20, notes = "For GP · tile-to-tile"))
        // Counts floor(width / 2) for every LED wall of any product. Width 5 gives 2.
        val true1_2fer = getLedWalls().sumOf{it.widthPanels/2}
        if (true1_2fer > 0) items.add(item("TRUE1 2fer (LED)", POWER, true1_2fer, notes = "1 per 2 columns"))

        // ── Power supplies ───────────────────────────────────────────────
        // One distro plus one more per full 400A of total LED load.
        if (getLedWalls().isNotEmpty()) {
            val totalDistroCount = 1 + (getTotalPowerAmps() / 400.0).toInt()
            items.add(item("Distro 48ch 400A LED", POWER, totalDistroCount, notes = "400A SOCAx8"))
        }

        // ── Socapex Breakout ────────────────────────────────────────────
        // Per LED group: one per Socapex output carrying panels in the first wall's power
        // wiring; without power wiring, one per 6 columns.
        val socapexBreakout = getLedGroups().sumOf { g ->
            val firstWallSocapexOutputs = g.walls.firstOrNull()?.powerWiring?.distros?.flatMap { it.socapexOutputs }
            if (g.walls.firstOrNull() != null && firstWallSocapexOutputs != null) {
                firstWallSocapexOutputs.count { slot ->
                    slot.totalPanels > 0
                }
            } else {
                ceil(g.walls.sumOf { it.widthPanels } / 6.0).toInt()
            }
        }
        if (socapexBreakout > 0) {
            // All three lines share the breakout count and differ only in spares.
            items.add(item("15' Socapex Breakout to NAC3FX-W TRUE1 (Female)", POWER, socapexBreakout, 1, notes = "qty = ceil(cols/6)"))
            items.add(item("50' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A", POWER, socapexBreakout, 2, notes = "qty = socapex breakouts"))
            items.add(item("100' Socapex 19 pin, 6-circuit, MultiCable, 208V/20A", POWER, socapexBreakout, 2, notes = "qty = socapex breakouts"))
        }

        // ── Accessories ──────────────────────────────────────────────────
        if (getLedWalls().isNotEmpty())
            items.add(item("DeWALT 3 x 360 Line Laser", ACCESSORIES, 1, notes = "Always required"))
        // Floor screens set the tool count, capped at two: 5 floor screens give 2 levels and 2
        // mallets.
        if (getFloorScreenCount() >= 1) {
            // Cap at 2
            val q = minOf(getFloorScreenCount(), 2)
            items.add(item("24\" Level", ACCESSORIES, q))
            items.add(item("Dead-Blow Mallet ( LED Only )", ACCESSORIES, q))
        }
        // One pad per base truss of either kind.
        if (getTotalBaseTrussUsed()>0)
            items.add(item("Square Wood Pad", ACCESSORIES, getTotalBaseTrussUsed(), notes = "1 per base truss"))

        // ── Special fixture components ──────────────────────────────────────────────────────────
        // Emit one line per component, summing qty across all walls with rounded corners
        val sfCounts = mutableMapOf<String, Int>()
        for (w in walls) {
            if (w.roundedCorners) {
                for (sfName in w.selectedSpecialFixtures) {
                    sfCounts[sfName] = (sfCounts[sfName] ?: 0) + 1
                }
            }
        }
        // Sorted by name
        sfCounts.keys.sorted().forEach { name ->
            items.add(item(name, SPECIAL_FIXTURES, sfCounts[name]!!))
        }

        // Drops lines whose total is zero. It then stamps each kept item's insertionOrder with its
        // position in the filtered list, which mutates the returned items.
        return items.filter { it.total > 0 }.also { list ->
            list.forEachIndexed { idx, gi -> gi.insertionOrder = idx }
        }
    }


    /**
     * Evaluates gear templates using the current totals and flags.
     */
    fun evaluateTemplates(
        templates: List<GearTemplate>,
        totalAmps: Double = 0.0,
        totalSocapexCables: Int = 0,
        useMetric: Boolean = true
    ): List<GearItem> {
        // With no walls, even FIXED templates produce nothing.
        if (walls.isEmpty()) return emptyList()

        // These totals cover every wall, projectors included, unlike the LED-only totals used by
        // calculate().
        val totalPanels = walls.sumOf { it.widthPanels * it.heightRows }
        val totalScreens = walls.size
        val totalRows = walls.sumOf { it.heightRows }
        val totalColumns = walls.sumOf { it.widthPanels }
        // Column counts by rigging leave projector walls out.
        val hangingColumns = walls.filter { it.rigging == RiggingMethod.HANGING && !it.isProjector }.sumOf { it.widthPanels }
        val floorColumns = walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }.sumOf { it.widthPanels }
        val totalPowerWatts = walls.mapNotNull { it.powerWatts }.sum()
        // Projector totals, kept apart from the LED totals.
        val projectorTotalPixels = walls.filter { it.isProjector }.sumOf { it.widthPanels * it.heightRows }
        // Carbon products are excluded from the non-carbon panel count.
        val carbonProducts = setOf(ProductType.CARBON3, ProductType.ROE_CARBON5, ProductType.ROE_CARBON8)
        // Leaves out projectors and the three carbon products. Every other product, custom walls
        // included, counts by totalPanelCount.
        val nonCarbonPanelCount = walls.filter { !it.isProjector && it.product !in carbonProducts }.sumOf { it.totalPanelCount }
        // Counts walls, not groups, by each wall's own processor type.
        val sx40ScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_SX40 }
        val sq200ScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_SQ200 }
        val m2bScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_M2B }
        val mctrl4kScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.NOVA_MCTRL4K }

        // Socapex splits (fill largest available: 400A first, then 200A, then 100A)
        val socapexSplits = mutableMapOf(400 to 0, 200 to 0, 100 to 0)
        if (totalAmps > 0) {
            val usePreset = templates.any { it.quantityMode == QuantityMode.SOCAPEX_DISTRO }
            
            if (usePreset) {
                // Usable load per distro: 400A -> 320A, 200A -> 160A, 100A -> 80A.
                var remaining = totalAmps
                // Fills greedily from the largest size, then covers any remainder with 100A units
                // rounded up. 700 A gives 2 × 400A (640 A), leaves 60 A, gives 0 × 200A, then
                // ceil(60 / 80) = 1 × 100A. 500 A gives 1, 1 and 1.
                socapexSplits[400] = (remaining / (80.0 * 4)).toInt() // 320A
                remaining -= socapexSplits.getValue(400) * (80.0 * 4)
                socapexSplits[200] = (remaining / (80.0 * 2)).toInt() // 160A
                remaining -= socapexSplits.getValue(200) * (80.0 * 2)
                socapexSplits[100] = if (remaining > 0) ceil(remaining / (0.80 * 100)).toInt() else 0 // 80A
            }
        }

        val items = mutableListOf<GearItem>()

        templates.forEachIndexed { index, template ->
            val calculatedQty = when (template.quantityMode) {
                // Rate modes multiply a count by the rate and round up. 120 panels × 0.25 gives
                // 30, while 121 gives ceil(30.25) = 31.
                QuantityMode.PER_PANEL -> ceil(totalPanels * template.rate).toInt()
                QuantityMode.PER_SCREEN -> ceil(totalScreens * template.rate).toInt()
                QuantityMode.PER_ROW -> ceil(totalRows * template.rate).toInt()
                // The template's category chooses the column count: hanging, floor, or all walls.
                QuantityMode.PER_COLUMN -> when (template.category) {
                    GearItem.GearCategory.RIGGING_HANGING -> ceil(hangingColumns * template.rate).toInt()
                    GearItem.GearCategory.RIGGING_FLOOR -> ceil(floorColumns * template.rate).toInt()
                    else -> ceil(totalColumns * template.rate).toInt()
                }
                // 45 000 W at rate 2 gives ceil(45 × 2) = 90. With no power data the result is 0.
                QuantityMode.PER_KILOWATT -> if (totalPowerWatts > 0) ceil((totalPowerWatts / 1000.0) * template.rate).toInt() else 0
                // Truncates the rate, so 2.9 gives 2.
                QuantityMode.FIXED -> template.rate.toInt()
                // The rate chooses the 400, 200 or 100 split. Any other value finds no key and
                // gives 0.
                QuantityMode.SOCAPEX_DISTRO -> socapexSplits[template.rate.toInt()] ?: 0
                QuantityMode.SOCAPEX_CABLE -> totalSocapexCables
                // A non-positive rate falls back to a 1 m section.
                QuantityMode.PER_SCREEN_WIDTH -> {
                    // Rate is the section length in metres; in imperial mode it is
                    // rounded to whole feet.
                    val stepMetres = if (template.rate > 0) template.rate else 1.0
                    // In imperial mode, a 3.0 m rate is 9.84 ft, which rounds to 10 ft, or 3.048
                    // m. A wall 8 panels of 500 mm, 4 m wide, then needs ceil(4 / 3.048) = 2
                    // sections, the same as ceil(4 / 3) = 2 in metric.
                    val stepDisplayed = roundToInt(stepMetres * 3.28084) / 3.28084   // whole feet, in metres
                    val useStep = if (useMetric) stepMetres else stepDisplayed
                    
                    // Filter walls relevant to this hardware category
                    val filteredWalls = when (template.category) {
                        // Hanging and hardware templates count hanging LED walls, floor templates
                        // count floor LED walls, and all other categories count every LED wall.
                        GearItem.GearCategory.RIGGING_HANGING, GearItem.GearCategory.RIGGING_HARDWARE -> 
                            walls.filter { it.rigging == RiggingMethod.HANGING && !it.isProjector }
                        GearItem.GearCategory.RIGGING_FLOOR -> 
                            walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }
                        else -> walls.filter { !it.isProjector }
                    }
                    
                    // Sum of ceil(width / useStep) for each wall, using the panel width.
                    filteredWalls.sumOf { w ->
                        val widthMm = w.widthPanels * w.product.panelWidthMM
                        val widthMetres = widthMm / 1000.0
                        ceil(widthMetres / useStep).toInt()
                    }
                }
                // Takes, per hanging wall, the largest of the weight-based count, the
                // spacing-based count and a minimum of 2. A 3200 lb wall 10 panels wide at rate 4
                // gives max(2, 3, 3) = 3. Projector walls are not filtered out here.
                QuantityMode.CHAIN_MOTOR -> {
                    // Hoist coverage from weight and point spacing constraints.
                    // 1500 lbs load limit per motor.
                    val maxSafeLoadLbs = 1500.0
                    // Rate is the maximum number of columns per motor (at least 1).
                    val hoistSpacingPanels = max(1, template.rate.toInt())
                    
                    val hangingWalls = walls.filter { it.rigging == RiggingMethod.HANGING }
                    if (hangingWalls.isEmpty()) 0 else {
                        hangingWalls.sumOf { w ->
                            // 1. Weight-based determination
                            val totalWeightLbs = w.weightLbs ?: 0.0
                            // A wall with no weight data adds no weight-based motors.
                            val motorsByWeight = if (totalWeightLbs > 0) ceil(totalWeightLbs / maxSafeLoadLbs).toInt() else 0
                            // 2. Spacing-based determination
                            val motorsBySpacing = ceil(w.widthPanels.toDouble() / hoistSpacingPanels).toInt()
                            // 3. Minimum 2 motors per hung wall
                            val redundancyMin = 2
                            maxOf(redundancyMin, motorsByWeight, motorsBySpacing)
                        }
                    }
                }
                // Scales the projector grid-unit total from above.
                QuantityMode.PER_PROJECTOR_SCREEN -> ceil(projectorTotalPixels * template.rate).toInt()
                QuantityMode.PER_NON_CARBON_PANEL -> ceil(nonCarbonPanelCount * template.rate).toInt()
                // These modes scale per-wall screen counts, not processor units.
                QuantityMode.PER_SX40_SCREEN -> ceil(sx40ScreenCount * template.rate).toInt()
                QuantityMode.PER_SQ200_SCREEN -> ceil(sq200ScreenCount * template.rate).toInt()
                QuantityMode.PER_M2B_SCREEN -> ceil(m2bScreenCount * template.rate).toInt()
                // S8 units are counted pool-aware rather than per screen.
                QuantityMode.PER_S8_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.BROMPTON_S8) * template.rate).toInt()
                QuantityMode.PER_MCTRL4K_SCREEN -> ceil(mctrl4kScreenCount * template.rate).toInt()
                // Unit-count modes — sum processorsNeeded across processor groups
                // whose first wall has the matching type, then scale by the rate.
                QuantityMode.PER_MCTRL4K_UNIT -> {
                    val unitsNeeded = getLedGroups()
                        .filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_MCTRL4K }
                        .sumOf { it.processorsNeeded }
                    ceil(unitsNeeded * template.rate).toInt()
                }
                QuantityMode.PER_VX1000_UNIT -> {
                    val u = getLedGroups()
                        .filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_VX1000 }
                        .sumOf { it.processorsNeeded }
                    ceil(u * template.rate).toInt()
                }
                QuantityMode.PER_VX4S_UNIT -> {
                    val u = getLedGroups()
                        .filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_VX4S }
                        .sumOf { it.processorsNeeded }
                    ceil(u * template.rate).toInt()
                }
                QuantityMode.PER_MCTRL660_UNIT -> {
                    val u = getLedGroups()
                        .filter { it.walls.firstOrNull()?.processorType == ProcessorType.NOVA_MCTRL660_PRO }
                        .sumOf { it.processorsNeeded }
                    ceil(u * template.rate).toInt()
                }
                QuantityMode.PER_CLX4_UNIT -> getLedGroups()
                    .filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X4 }
                    .sumOf { it.processorsNeeded }
                    .let { ceil(it * template.rate).toInt() }
                QuantityMode.PER_CLX16_UNIT -> getLedGroups()
                    .filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X16 }
                    .sumOf { it.processorsNeeded }
                    .let { ceil(it * template.rate).toInt() }
                QuantityMode.PER_CLX20_UNIT -> getLedGroups()
                    .filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X20 }
                    .sumOf { it.processorsNeeded }
                    .let { ceil(it * template.rate).toInt() }
                QuantityMode.PER_CLX26_UNIT -> getLedGroups()
                    .filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X26 }
                    .sumOf { it.processorsNeeded }
                    .let { ceil(it * template.rate).toInt() }
                QuantityMode.PER_CLX40_UNIT -> getLedGroups()
                    .filter { it.walls.firstOrNull()?.processorType == ProcessorType.COLORLIGHT_X40 }
                    .sumOf { it.processorsNeeded }
                    .let { ceil(it * template.rate).toInt() }
                QuantityMode.PER_HELIOS_UNIT -> getLedGroups()
                    .filter { it.walls.firstOrNull()?.processorType == ProcessorType.MEGAPIXEL_HELIOS }
                    .sumOf { it.processorsNeeded }
                    .let { ceil(it * template.rate).toInt() }
                QuantityMode.PER_SIGNAL_PORT -> {
                    // Sum up actual ports needed across all LED groups, then
                    // apply the template's `rate` as a multiplier. A group with
                    // signal wiring assignments counts those; otherwise the walls'
                    // portsNeeded values are summed.
                    val totalPorts = getLedGroups().sumOf { group ->
                        val anchor = group.walls.firstOrNull()
                        val sw = anchor?.signalWiring
                        if (sw != null && sw.assignments.isNotEmpty()) {
                            // Each assignment counts as one port, taken from the group's first
                            // wall.
                            sw.assignments.size.toDouble()
                        } else {
                            group.walls.mapNotNull { it.portsNeeded }.sum()
                        }
                    }
                    ceil(totalPorts * template.rate).toInt()
                }
                QuantityMode.PER_PRODUCT_PANEL -> {
                    // The template name must equal a ProductType rawValue; if nothing matches, the
                    // result is 0.
                    val productType = ProductType.values().find { it.rawValue == template.name }
                    if (productType != null) {
                        var count = 0
                        walls.forEach { wall ->
                            if (wall.product == productType) {
                                // A wall of the matched product adds width × fullRows. A wall
                                // whose product's halfHeightProduct is the matched type adds its
                                // halfTileCount instead.
                                count += wall.widthPanels * wall.fullRows
                            } else if (wall.product.halfHeightProduct == productType) {
                                count += wall.halfTileCount
                            }
                        }
                        ceil(count * template.rate).toInt()
                    } else {
                        0
                    }
                }
                // Counts column changes between consecutive panels in each circuit chain. Columns
                // [0, 0, 1, 1, 2] give 2 jumps.
                QuantityMode.INTER_COLUMN_JUMPS -> {
                    var jumps = 0
                    walls.filter { !it.isProjector }.forEach { wall ->
                        val powerWiring = wall.powerWiring
                        if (powerWiring != null) {
                            powerWiring.distros.forEach { distro ->
                                distro.socapexOutputs.forEach { socapex ->
                                    socapex.circuits.forEach { chain ->
                                        val panels = chain.panelChain
                                        if (panels.size > 1) {
                                            for (i in 0 until panels.size - 1) {
                                                if (panels[i].col != panels[i + 1].col) {
                                                    jumps++
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without power wiring, assumes one jump between each pair of adjacent
                            // columns. A 1-wide or empty wall gives 0.
                            jumps += max(0, wall.widthPanels - 1)
                        }
                    }
                    ceil(jumps * template.rate).toInt()
                }
                QuantityMode.IF_GRAPHITE_EXISTS -> {
                    // Adds the truncated fixed rate once if any GRAPHITE or GRAPHITE_HALF wall
                    // exists, whatever its rigging.
                    val graphitePresent = getGp().isNotEmpty() || getGpH().isNotEmpty()
                    if (graphitePresent) template.rate.toInt() else 0
                }
                // Each floor LED wall needs ceil(width / rate) uprights plus one end plate. Width
                // 7 at rate 2 gives 4 + 1 = 5. A non-positive rate means one column per upright.
                QuantityMode.PER_FLOOR_UPRIGHT -> {
                    val floorWalls = walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }
                    val colsPerUpright = if (template.rate > 0.0) template.rate else 1.0
                    floorWalls.sumOf { w ->
                        ceil(w.widthPanels / colsPerUpright).toInt() + 1   // +1 for end plate
                    }
                }
            }

            // Quantities of zero or less produce no item. The template's name, category, spare and
            // notes carry over unchanged.
            if (calculatedQty > 0) {
                val item = GearItem(
                    templateName = template.name,
                    category = template.category,
                    baseQuantity = calculatedQty,
                    spareQuantity = template.spare,
                    userNotes = template.notes
                ).apply { insertionOrder = index }
                items.add(item)
            }
        }

        // ── Auto-generate fixtures for custom products ──
        val customWalls = walls.filter { it.product == ProductType.CUSTOM }
        if (customWalls.isNotEmpty()) {
            // Group by spec ID to handle multiple different custom products if they exist
            val customGroups = customWalls.groupBy { it.customSpec?.id ?: UUID.randomUUID() }
            // Sorting by the key's string form makes the order among spec IDs repeatable. Walls
            // without a spec get random keys, so their position varies between calls. Orders from
            // 10000 up keep these after every template item as long as there are fewer than 10000
            // templates.
            customGroups.entries.sortedBy { it.key.toString() }.forEach { (_, groupWalls) ->
                val spec = groupWalls.firstOrNull()?.customSpec
                val name = spec?.displayName ?: "Custom LED Tile"
                val totalTiles = groupWalls.sumOf { it.widthPanels * it.heightRows }
                if (totalTiles > 0) {
                    val spare = max(2, ceil(totalTiles * 0.05).toInt())
                    items.add(
                        GearItem(
                            templateName = name,
                            category = GearItem.GearCategory.FIXTURES,
                            baseQuantity = totalTiles,
                            spareQuantity = spare,
                            userNotes = "Custom product"
                        ).apply { insertionOrder = 10000 + items.size }
                    )
                }
            }
        }

        return items
    }

    /** Rounds half away from zero. */
    private fun roundToInt(value: Double): Int =
        if (value >= 0.0) (value + 0.5).toInt() else (value - 0.5).toInt()
}
