/*
 * Builds gear lists for a set of screen walls by running GearCalculator and then applying user
 * overrides that replace an item's calculated or spare count by gear name. Per-unit lists are
 * computed from only that unit's walls with accessories removed, while accessories are computed
 * once for the whole project. The project list takes project overrides first, then adds for each
 * per-screen override the difference between the overridden value and that unit's own computed
 * value.
 */
package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.screenUnitKey
import com.lorlanix.models.screenUnits
import com.lorlanix.models.unitWalls
import com.lorlanix.ui.exports.summaryProcessorGroups

/**
 * Pure gear-assembly helpers. All state is passed in as plain values.
 */
object GearAssembler {

    /** Whether any per-screen gear customization exists. */
    fun hasPerScreenGear(
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        manualAdditions: List<ManualAddition>
    ): Boolean {
        // A manual addition tied to a screen unit counts as customization even when no per-screen
        // override map is non-empty.
        return perScreenOverrides.values.any { it.isNotEmpty() } || manualAdditions.any { it.screenUnitID != null }
    }

    /** Applies per-item overrides (calculated / spare) by gear name. */
    fun applyOverrides(items: List<GearItem>, overrides: Map<String, GearOverride>): List<GearItem> {
        return items.map { gi ->
            val ov = overrides[gi.name] ?: return@map gi
            val calculated = ov.calculated ?: gi.calculated
            val spare = ov.spare ?: gi.spare
            gi.copy(
                calculated = calculated,
                spare = spare
            )
        }
    }

    /**
     * Calculated + spare gear for every screen unit, accessories excluded,
     * with that unit's overrides applied.
     */
    fun perUnitCalculatedGear(
        walls: List<ScreenWall>,
        stock: ((String) -> Int?)?,
        perScreenOverrides: Map<String, Map<String, GearOverride>>
    ): List<UnitGearList> {
        return screenUnits(walls).map { unit ->
            val key = screenUnitKey(unit)
            val uw = unitWalls(unit, walls)
            // Each unit is recalculated from its own walls only, with processor groups derived
            // from those walls.
            val base = GearCalculator(uw, summaryProcessorGroups(uw))
                .calculate(stockQuantity = stock)
                .filter { it.category != GearItem.GearCategory.ACCESSORIES }
            // A unit with no override entry keeps its base list.
            val ov = perScreenOverrides[key] ?: emptyMap()
            UnitGearList(key, unit, applyOverrides(base, ov))
        }
    }

    /** Project-level accessories with overrides applied. */
    fun projectAccessories(
        walls: List<ScreenWall>,
        groups: List<ProcessorGroup>,
        stock: ((String) -> Int?)?,
        projectOverrides: Map<String, GearOverride>
    ): List<GearItem> {
        val acc = GearCalculator(walls, groups)
            .calculate(stockQuantity = stock)
            .filter { it.category == GearItem.GearCategory.ACCESSORIES }
        return applyOverrides(acc, projectOverrides)
    }

    /**
     * The whole-project calculated gear list with project overrides applied,
     * adjusted by the per-screen override deltas.
     */
    fun projectCalculatedGear(
        walls: List<ScreenWall>,
        groups: List<ProcessorGroup>,
        stock: ((String) -> Int?)?,
        projectOverrides: Map<String, GearOverride>,
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        manualAdditions: List<ManualAddition>
    ): List<GearItem> {
        val base = applyOverrides(
            GearCalculator(walls, groups).calculate(stockQuantity = stock),
            projectOverrides
        )
        if (!hasPerScreenGear(perScreenOverrides, manualAdditions)) return base

        // Keyed by name so deltas can be applied in place; the linked map keeps the base list's
        // order, and with duplicate names the later item wins.
        val byName = LinkedHashMap<String, GearItem>()
        base.forEach { byName[it.name] = it.copy() }
        for (unit in screenUnits(walls)) {
            val ov = perScreenOverrides[screenUnitKey(unit)] ?: continue
            if (ov.isEmpty()) continue
            val uw = unitWalls(unit, walls)
            val baseUnit = GearCalculator(uw, summaryProcessorGroups(uw))
                .calculate(stockQuantity = stock)
                .associateBy { it.name }
            for ((name, o) in ov) {
                val ub = baseUnit[name]
                // The delta is the override minus the unit's own value, with a missing unit item
                // counted as 0; for example, a unit computes 4, the override says 6, so 2 is added
                // to a project total of 10, giving 12. A null override field yields a delta of 0.
                val dCalc = (o.calculated ?: ub?.calculated ?: 0) - (ub?.calculated ?: 0)
                val dSpare = (o.spare ?: ub?.spare ?: 0) - (ub?.spare ?: 0)
                // A delta for a name absent from the project list is dropped.
                val projectItem = byName[name] ?: continue
                byName[name] = projectItem.copy(
                    calculated = projectItem.calculated + dCalc,
                    spare = projectItem.spare + dSpare
                )
            }
        }
        return byName.values.toList()
    }
}
