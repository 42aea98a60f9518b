package com.lorlanix.models

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs
import kotlin.math.sqrt

class ModelEnumsTest {
    @Test
    fun `routing modes keep the legacy ordinal order and their serial names tell the start corner`() {
        // Project files store wiringRoutingMode as ordinals 0..7, migrated to these names.
        val legacy = listOf("tlColMajor", "tlRowMajor", "trColMajor", "trRowMajor",
            "blColMajor", "blRowMajor", "brColMajor", "brRowMajor")
        assertEquals(legacy.map { "\"$it\"" }, WiringRoutingMode.entries.map { Json.encodeToString(it) })
        for ((i, mode) in WiringRoutingMode.entries.withIndex()) {
            assertEquals(legacy[i].startsWith("t"), mode.startTop, legacy[i])
            assertEquals(legacy[i][1] == 'l', mode.startLeft, legacy[i])
            assertEquals(legacy[i].endsWith("ColMajor"), mode.isColumnMajor, legacy[i])
        }
        assertEquals(listOf("\"fullWhite\"", "\"atBrightness\""),
            listOf(PowerWattFormula.FULL_WHITE, PowerWattFormula.ADJUSTED).map { Json.encodeToString(it) })
    }

    @Test
    fun `three-phase line current matches the per-phase load and single phase uses the circuit voltage`() {
        val watts = 10_000.0
        for (std in PowerStandard.entries) {
            if (std.isThreePhase) {
                // Total amps use √3 × line voltage; per-phase amps split the load over 3 circuits.
                val line = watts / (sqrt(3.0) * std.lineVoltage)
                val perPhase = watts / 3.0 / std.circuitVoltage
                assertTrue(abs(line - perPhase) / perPhase < 0.01) { "$std: $line vs $perPhase" }
            } else {
                assertEquals(std.circuitVoltage, std.lineVoltage, std.name)
            }
        }
        assertEquals(27.76, Math.ceil(watts / (sqrt(3.0) * PowerStandard.USA.lineVoltage) * 100) / 100)
        // The US circuit budget is the router's TRUE1 default.
        assertEquals(True1Circuit.safeWatts, PowerStandard.USA.safeWatts)
    }

    @Test
    fun `graphite half rows are half-height graphite tiles and no other product has half tiles`() {
        val half = ProductType.GRAPHITE.halfHeightProduct
        assertEquals(ProductType.GRAPHITE_HALF, half)
        assertEquals(ProductType.GRAPHITE.pixelsWide, half!!.pixelsWide)
        assertEquals(ProductType.GRAPHITE.pixelsTall, half.pixelsTall * 2)
        assertEquals(ProductType.GRAPHITE.weightPerHalfTile, half.weightPerFullTile)
        assertEquals(listOf(ProductType.GRAPHITE), ProductType.entries.filter { it.halfHeightProduct != null })
        assertNull(ProductType.GRAPHITE_HALF.halfHeightProduct)
    }

    @Test
    fun `built-in products exclude custom and projector and have distinct template names`() {
        val builtins = ProductType.builtinCases
        assertEquals(ProductType.entries - ProductType.CUSTOM - ProductType.PROJECTOR, builtins)
        // PER_PRODUCT_PANEL templates find their product by rawValue.
        assertEquals(ProductType.entries.size, ProductType.entries.map { it.rawValue }.toSet().size)
    }
}
