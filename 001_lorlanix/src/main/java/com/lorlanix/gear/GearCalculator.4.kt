package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearTemplate
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.QuantityMode
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max

class GearCalculator(private val walls: List<ScreenWall>) {

    /**
     * Evaluates gear templates using the current totals and flags.
     */
    fun evaluateTemplates(
        templates: List<GearTemplate>,
        totalAmps: Double = 0.0,
        totalSocapexCables: Int = 0,
        useMetric: Boolean = true
    ): List<GearItem> {
        // With no walls, no items are produced, not even FIXED or IF_GRAPHITE_EXISTS templates.
        if (walls.isEmpty()) return emptyList()

        val totalPanels = walls.sumOf { it.widthPanels * it.heightRows }
        val totalScreens = walls.size
        val totalRows = walls.sumOf { it.heightRows }
        val totalColumns = walls.sumOf { it.widthPanels }
        val hangingColumns = walls.filter { it.rigging == RiggingMethod.HANGING && !it.isProjector }.sumOf { it.widthPanels }
        val floorColumns = walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }.sumOf { it.widthPanels }
        // Walls with a null powerWatts contribute nothing, so PER_KILOWATT can undercount or reach
        // 0.
        val totalPowerWatts = walls.mapNotNull { it.powerWatts }.sum()
        // Projector totals, kept apart from the LED totals.
        val projectorTotalPixels = walls.filter { it.isProjector }.sumOf { it.widthPanels * it.heightRows }
        // Carbon products are excluded from the non-carbon panel count.
        val carbonProducts = setOf(ProductType.CARBON3, ProductType.ROE_CARBON5, ProductType.ROE_CARBON8)
        val nonCarbonPanelCount = walls.filter { !it.isProjector && it.product !in carbonProducts }.sumOf { it.totalPanelCount }
        val sx40ScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_SX40 }
        val sq200ScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_SQ200 }
        val m2bScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_M2B }
        val s8ScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.BROMPTON_S8 }
        val mctrl4kScreenCount = walls.count { !it.isProjector && it.processorType == ProcessorType.NOVA_MCTRL4K }

        // Socapex splits (fill largest available: 400A first, then 200A, then 100A)
        val socapexSplits = mutableMapOf(400 to 0, 200 to 0, 100 to 0)
        // The splits stay all zero unless there is a positive load and at least one SOCAPEX_DISTRO
        // template.
        if (totalAmps > 0) {
            val usePreset = templates.any { it.quantityMode == QuantityMode.SOCAPEX_DISTRO }
            
            if (usePreset) {
                // Usable load per distro: 400A -> 320A, 200A -> 160A, 100A -> 80A.
                var remaining = totalAmps
                // Distros fill greedily at 80% of rating: 400A carries 320A and 200A carries 160A.
                // For 1000A that gives 3 × 400A (960A), with 40A left over.
                socapexSplits[400] = (remaining / (80.0 * 4)).toInt() // 320A
                remaining -= socapexSplits.getValue(400) * (80.0 * 4)
                // The 200A step only takes what the 400A step left. After 400A units are taken the
                // remainder is below 320A, so at most one 200A distro results.
                socapexSplits[200] = (remaining / (80.0 * 2)).toInt() // 160A
                remaining -= socapexSplits.getValue(200) * (80.0 * 2)
                // Any leftover rounds up to whole 100A distros. The 40A left from a 1000A load
                // becomes one 100A distro, so the splits are 3/0/1.
                socapexSplits[100] = if (remaining > 0) ceil(remaining / (0.80 * 100)).toInt() else 0 // 80A
            }
        }

        val items = mutableListOf<GearItem>()

        templates.forEachIndexed { index, template ->
            val calculatedQty = when (template.quantityMode) {
                QuantityMode.PER_PANEL -> ceil(totalPanels * template.rate).toInt()
                QuantityMode.PER_SCREEN -> ceil(totalScreens * template.rate).toInt()
                QuantityMode.PER_ROW -> ceil(totalRows * template.rate).toInt()
                QuantityMode.PER_COLUMN -> when (template.category) {
                    GearItem.GearCategory.RIGGING_HANGING -> ceil(hangingColumns * template.rate).toInt()
                    GearItem.GearCategory.RIGGING_FLOOR -> ceil(floorColumns * template.rate).toInt()
                    else -> ceil(totalColumns * template.rate).toInt()
                }
                // The kilowatt total is scaled by the rate and rounded up. 2500 W at rate 1 gives
                // 3.
                QuantityMode.PER_KILOWATT -> if (totalPowerWatts > 0) ceil((totalPowerWatts / 1000.0) * template.rate).toInt() else 0
                QuantityMode.FIXED -> template.rate.toInt()
                // The rate selects the distro size (400, 200 or 100). Any other rate matches no
                // key and yields 0.
                QuantityMode.SOCAPEX_DISTRO -> socapexSplits[template.rate.toInt()] ?: 0
                QuantityMode.SOCAPEX_CABLE -> totalSocapexCables
                QuantityMode.PER_SCREEN_WIDTH -> {
                    // Rate is the section length in metres; in imperial mode it is
                    // rounded to whole feet.
                    val stepMetres = if (template.rate > 0) template.rate else 1.0
                    // Converts the metre step to feet, rounds it to whole feet, and converts back.
                    // A 3.0 m step is 9.84 ft, which rounds to 10 ft, or about 3.048 m.
                    val stepDisplayed = roundToInt(stepMetres * 3.28084) / 3.28084   // whole feet, in metres
                    val useStep = if (useMetric) stepMetres else stepDisplayed
                    
                    // Filter walls relevant to this hardware category
                    val filteredWalls = when (template.category) {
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
                        // Each wall is rounded up on its own, so two 1.5 m walls with a 3 m step
                        // need one section each, not one between them.
                        ceil(widthMetres / useStep).toInt()
                    }
                }
                QuantityMode.CHAIN_MOTOR -> {
                    // Hoist coverage from weight and point spacing constraints.
                    // 1500 lbs load limit per motor.
                    val maxSafeLoadLbs = 1500.0
                    // Rate is the maximum number of columns per motor (at least 1).
                    val hoistSpacingPanels = max(1, template.rate.toInt())
                    
                    // Unlike the other hanging filters, this one does not exclude projector walls.
                    val hangingWalls = walls.filter { it.rigging == RiggingMethod.HANGING }
                    if (hangingWalls.isEmpty()) 0 else {
                        hangingWalls.sumOf { w ->
                            // 1. Weight-based determination
                            val totalWeightLbs = w.weightLbs ?: 0.0
                            // A missing or zero weight adds no weight constraint. The wall then
                            // falls back to spacing or the 2-motor minimum.
                            val motorsByWeight = if (totalWeightLbs > 0) ceil(totalWeightLbs / maxSafeLoadLbs).toInt() else 0
                            // 2. Spacing-based determination
                            val motorsBySpacing = ceil(w.widthPanels.toDouble() / hoistSpacingPanels).toInt()
                            // 3. Minimum 2 motors per hung wall
                            val redundancyMin = 2
                            // The largest of the three rules wins. For example, 3200 lbs over 10
                            // columns at 4 columns per motor gives max(2, 3, 3) = 3 motors.
                            maxOf(redundancyMin, motorsByWeight, motorsBySpacing)
                        }
                    }
                }
                // This scales by total projector pixels (width × height of projector walls), not
                // by projector screen count.
                QuantityMode.PER_PROJECTOR_SCREEN -> ceil(projectorTotalPixels * template.rate).toInt()
                QuantityMode.PER_NON_CARBON_PANEL -> ceil(nonCarbonPanelCount * template.rate).toInt()
                QuantityMode.PER_SX40_SCREEN -> ceil(sx40ScreenCount * template.rate).toInt()
                QuantityMode.PER_SQ200_SCREEN -> ceil(sq200ScreenCount * template.rate).toInt()
                QuantityMode.PER_M2B_SCREEN -> ceil(m2bScreenCount * template.rate).toInt()
                // S8 units are counted pool-aware rather than per screen.
                QuantityMode.PER_S8_SCREEN -> ceil(poolAwareUnitCountOf(ProcessorType.BROMPTON_S8) * template.rate).toInt()
                QuantityMode.PER_MCTRL4K_SCREEN -> ceil(mctrl4kScreenCount * template.rate).toInt()
                // Unit-count modes — sum processorsNeeded across processor groups
                // whose first wall has the matching type, then scale by the rate.
                QuantityMode.PER_MCTRL4K_UNIT -> {
                    // Groups are matched by their first wall's processor type only. Later walls in
                    // a group are assumed to share it.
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
                        // When a group has wiring assignments, they replace the portsNeeded sum;
                        // the two counts are never added together.
                        val sw = anchor?.signalWiring
                        if (sw != null && sw.assignments.isNotEmpty()) {
                            sw.assignments.size.toDouble()
                        } else {
                            // Walls with a null portsNeeded add nothing to the sum.
                            group.walls.mapNotNull { it.portsNeeded }.sum().toDouble()
                        }
                    }
                    ceil(totalPorts * template.rate).toInt()
                }
                QuantityMode.PER_PRODUCT_PANEL -> {
                    // The template is tied to a product through its name matching the product's
                    // rawValue. A name that matches no product yields 0.
                    val productType = ProductType.values().find { it.rawValue == template.name }
                    if (productType != null) {
                        var count = 0
                        walls.forEach { wall ->
                            if (wall.product == productType) {
                                // Only full rows count for the product itself. Half-height tiles
                                // count toward the product listed as that product's
                                // halfHeightProduct.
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
                                                // A jump is counted each time consecutive panels in
                                                // a circuit chain change column. Single-panel chains
                                                // add none.
                                                if (panels[i].col != panels[i + 1].col) {
                                                    jumps++
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without power wiring, each adjacent column pair is assumed to need
                            // one jump, so W columns give W − 1 and a single column gives 0.
                            jumps += kotlin.math.max(0, wall.widthPanels - 1)
                        }
                    }
                    ceil(jumps * template.rate).toInt()
                }
                QuantityMode.IF_GRAPHITE_EXISTS -> {
                    // The result is all or nothing: the fixed rate applies once if either list is
                    // non-empty, regardless of size.
                    val graphitePresent = getGp().isNotEmpty() || getGpH().isNotEmpty()
                    if (graphitePresent) template.rate.toInt() else 0
                }
                QuantityMode.PER_FLOOR_UPRIGHT -> {
                    val floorWalls = walls.filter { it.rigging == RiggingMethod.FLOOR && !it.isProjector }
                    // A zero or negative rate falls back to one column per upright, which also
                    // avoids dividing by zero.
                    val colsPerUpright = if (template.rate > 0.0) template.rate else 1.0
                    floorWalls.sumOf { w ->
                        ceil(w.widthPanels / colsPerUpright).toInt() + 1   // +1 for end plate
                    }
                }
            }

            // Zero or negative quantities are dropped, so templates that don't apply produce no
            // line item.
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
            // Sorting by key string makes group order independent of map iteration. For random
            // keys the order is still not repeatable between runs.
            customGroups.entries.sortedBy { it.key.toString() }.forEach { (_, groupWalls) ->
                val spec = groupWalls.firstOrNull()?.customSpec
                val name = spec?.displayName ?: "Custom LED Tile"
                val totalTiles = groupWalls.sumOf { it.widthPanels * it.heightRows }
                if (totalTiles > 0) {
                    // Spares are 5% rounded up, with a minimum of 2. For 100 tiles that is 5; for
                    // 20 tiles it is max(2, 1) = 2.
                    val spare = kotlin.math.max(2, ceil(totalTiles * 0.05).toInt())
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
