package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Colour bit depth of the signal. [isULL] marks an ultra-low-latency depth, which halves the
 * pixels each port can carry.
 */
@Serializable
enum class BitDepth(val bits: Int, val isULL: Boolean = false) {
    BIT8(8),
    BIT10(10),
    BIT12(12)
}

/**
 * How panels are packed onto ports. SIMPLEST (Column Groups) never splits a column across
 * ports; MOST_EFFICIENT (Panel Pack) pools every canvas pixel, across the whole group.
 */
@Serializable
enum class PortFormula { SIMPLEST, MOST_EFFICIENT }

/** Link speed of the Helios network switches; 2.5GbE carries 2.5 times the 1GbE pixels. */
@Serializable
enum class HeliosSwitchMode { ONE_GBE, TWO_POINT_FIVE_GBE }

/**
 * Helios backup layout. TILE_LINK puts each chain's backup on the same switch after the
 * primaries; SEAMLESS_SWITCH puts backups on the same ports of the following switches; NONE and
 * DUAL_HELIOS mirror no ports.
 */
@Serializable
enum class HeliosRedundancyMode { TILE_LINK, SEAMLESS_SWITCH, NONE, DUAL_HELIOS }

/**
 * Start corner and direction of a wiring run. The serial names are the on-disk names, and the
 * order is the legacy ordinal order 0..7 that the project file migration maps.
 */
@Serializable
enum class WiringRoutingMode {
    @SerialName("tlColMajor") TL_COL_MAJOR,
    @SerialName("tlRowMajor") TL_ROW_MAJOR,
    @SerialName("trColMajor") TR_COL_MAJOR,
    @SerialName("trRowMajor") TR_ROW_MAJOR,
    @SerialName("blColMajor") BL_COL_MAJOR,
    @SerialName("blRowMajor") BL_ROW_MAJOR,
    @SerialName("brColMajor") BR_COL_MAJOR,
    @SerialName("brRowMajor") BR_ROW_MAJOR;

    /** Runs along each column before moving to the next column. */
    val isColumnMajor: Boolean get() = when (this) {
        TL_COL_MAJOR, TR_COL_MAJOR, BL_COL_MAJOR, BR_COL_MAJOR -> true
        else -> false
    }

    /** Starts at the left edge (TL or BL corner). */
    val startLeft: Boolean get() = when (this) {
        TL_COL_MAJOR, TL_ROW_MAJOR, BL_COL_MAJOR, BL_ROW_MAJOR -> true
        else -> false
    }

    /** Starts at the top edge (TL or TR corner). */
    val startTop: Boolean get() = when (this) {
        TL_COL_MAJOR, TL_ROW_MAJOR, TR_COL_MAJOR, TR_ROW_MAJOR -> true
        else -> false
    }
}

/** Watts used for power planning: full-white maximum, or scaled by the wall's brightness. */
@Serializable
enum class PowerWattFormula {
    @SerialName("fullWhite") FULL_WHITE,
    @SerialName("atBrightness") ADJUSTED
}

/**
 * Mains supply. Three-phase current is watts / (√3 × [lineVoltage]) with the line-to-line
 * voltage; per-phase and single-phase current use the phase-to-neutral [circuitVoltage].
 * [safeWatts] is the load one TRUE1 circuit may carry: 80 % of circuitVoltage × the circuit's
 * rating (20 A in the USA, 16 A or 32 A in the EU).
 */
@Serializable
enum class PowerStandard(
    val lineVoltage: Double,
    val circuitVoltage: Double,
    val isThreePhase: Boolean,
    val safeWatts: Double
) {
    USA(208.0, 120.0, true, 1920.0),
    USA1P(120.0, 120.0, false, 1920.0),
    EU16(400.0, 230.0, true, 2944.0),
    EU32(400.0, 230.0, true, 5888.0),
    EU16_1P(230.0, 230.0, false, 2944.0),
    EU32_1P(230.0, 230.0, false, 5888.0)
}

/** The three supply phases; [rawValue] is the letter shown in circuit labels such as "X1". */
@Serializable
enum class PowerPhase(val rawValue: String) { X("X"), Y("Y"), Z("Z") }

@Serializable
enum class RiggingMethod { HANGING, FLOOR }

/** How content maps onto a remapped canvas; the physical layout is the default. */
@Serializable
enum class CanvasRemapContentMode { PHYSICAL_LAYOUT }

/** Corner of a wall holding a round corner tile. */
@Serializable
enum class CornerPosition(val isTop: Boolean, val isLeft: Boolean) {
    TL(true, true), TR(true, false), BL(false, true), BR(false, false)
}

/** Corner of a wall holding a triangle tile. */
@Serializable
enum class TrianglePosition(val isTop: Boolean, val isLeft: Boolean) {
    TL(true, true), TR(true, false), BL(false, true), BR(false, false)
}

/** Corner of a wall holding a big triangle tile (2 columns × 3 rows). */
@Serializable
enum class BigTrianglePosition(val isTop: Boolean) {
    TL(true), TR(true), BL(false), BR(false)
}

/**
 * Section of a distribution box: A-D on a Brompton XD setup (10 ports each), A-H for Helios
 * switches 1-8 and CVT boxes. [rawValue] is the letter, as in the label "A3".
 */
@Serializable
enum class XDSection(val rawValue: String) {
    A("A"), B("B"), C("C"), D("D"), E("E"), F("F"), G("G"), H("H")
}

/** Tilt of a wall in the producer previz; UPRIGHT (no tilt) is the default. */
@Serializable
enum class PrevizOrientation { UPRIGHT, FLOOR, CEILING, ANGLED_LEFT, ANGLED_RIGHT }
