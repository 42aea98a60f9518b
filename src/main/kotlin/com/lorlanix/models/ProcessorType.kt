package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * LED processor types with their capability data.
 */
@Serializable
enum class ProcessorType(val serialName: String) {
    @SerialName("Brompton SX40")        BROMPTON_SX40      ("Brompton SX40"),
    @SerialName("Brompton SQ200")       BROMPTON_SQ200     ("Brompton SQ200"),
    @SerialName("Brompton Tessera M2B") BROMPTON_M2B       ("Brompton Tessera M2B"),
    @SerialName("Brompton Tessera S8")  BROMPTON_S8        ("Brompton Tessera S8"),
    @SerialName("Megapixel VR Helios")  MEGAPIXEL_HELIOS   ("Megapixel VR Helios"),
    @SerialName("Novastar MCTRL4K")     NOVA_MCTRL4K       ("Novastar MCTRL4K"),
    @SerialName("Novastar VX1000")      NOVA_VX1000        ("Novastar VX1000"),
    @SerialName("Novastar VX4S")        NOVA_VX4S          ("Novastar VX4S"),
    @SerialName("Novastar MCTRL660 Pro") NOVA_MCTRL660_PRO ("Novastar MCTRL660 Pro"),
    @SerialName("Novastar MX20")        NOVA_MX20          ("Novastar MX20"),
    @SerialName("Novastar MX40 Pro")    NOVA_MX40          ("Novastar MX40 Pro"),
    @SerialName("Novastar KU20")        NOVA_KU20          ("Novastar KU20"),
    @SerialName("Colorlight X4")        COLORLIGHT_X4      ("Colorlight X4"),
    @SerialName("Colorlight X16")       COLORLIGHT_X16     ("Colorlight X16"),
    @SerialName("Colorlight X20")       COLORLIGHT_X20     ("Colorlight X20"),
    @SerialName("Colorlight X26")       COLORLIGHT_X26     ("Colorlight X26"),
    @SerialName("Colorlight X40")       COLORLIGHT_X40     ("Colorlight X40");

    // ── Names ─────────────────────────────────────────────────────────

    /** Full name shown in the UI. */
    val displayName: String get() = when (this) {
        // This when has no else branch, so a new entry fails to compile here until it is given a
        // name. The same holds for every when in this enum that lacks an else.
        BROMPTON_SX40        -> "Brompton Tessera SX40"
        BROMPTON_SQ200       -> "Brompton Tessera SQ200"
        BROMPTON_M2B         -> "Brompton Tessera M2B"
        BROMPTON_S8          -> "Brompton Tessera S8"
        NOVA_MCTRL4K         -> "Novastar MCTRL4K"
        NOVA_VX1000          -> "Novastar VX1000"
        NOVA_VX4S            -> "Novastar VX4S"
        NOVA_MCTRL660_PRO    -> "Novastar MCTRL660 Pro"
        NOVA_MX20            -> "Novastar MX20"
        NOVA_MX40            -> "Novastar MX40 Pro"
        NOVA_KU20            -> "Novastar KU20"
        COLORLIGHT_X4        -> "Colorlight X4"
        COLORLIGHT_X16       -> "Colorlight X16"
        COLORLIGHT_X20       -> "Colorlight X20"
        COLORLIGHT_X26       -> "Colorlight X26"
        COLORLIGHT_X40       -> "Colorlight X40"
        MEGAPIXEL_HELIOS     -> "Megapixel VR Helios"
    }

    /** Compact name for tight layouts. */
    val shortName: String get() = when (this) {
        BROMPTON_SX40        -> "SX40"
        BROMPTON_SQ200       -> "SQ200"
        BROMPTON_M2B         -> "M2"
        BROMPTON_S8          -> "S8"
        NOVA_MCTRL4K         -> "MCTRL4K"
        NOVA_VX1000          -> "VX1000"
        NOVA_VX4S            -> "VX4S"
        NOVA_MCTRL660_PRO    -> "MCTRL660"
        NOVA_MX20            -> "MX20"
        NOVA_MX40            -> "MX40"
        NOVA_KU20            -> "KU20"
        COLORLIGHT_X4        -> "X4"
        COLORLIGHT_X16       -> "X16"
        COLORLIGHT_X20       -> "X20"
        COLORLIGHT_X26       -> "X26"
        COLORLIGHT_X40       -> "X40"
        MEGAPIXEL_HELIOS     -> "Helios"
    }

    // ── Output configuration ───────────────────────────────────────────

    /** Number of direct panel output ports (or equivalent capacity units). */
    val portsPerUnit: Int get() = when (this) {
        // For box-fed processors this counts the panel ports after distribution. SX40 gets 40 from
        // 4 × 10 ports per XD box, SQ200 gets 12 from one QD-S box, and Helios gets 96 from 8 × 12
        // ports per switch. Each of these matches portsPerDistributionBox times the number of
        // boxes.
        BROMPTON_SX40        -> 40   // 4 × 10GbE → XD boxes → 40 panel ports
        BROMPTON_SQ200       -> 12   // 2 × 100G QSFP28 → QD-S box → 12 × 10G SFP+ panel ports
        BROMPTON_M2B         -> 4
        BROMPTON_S8          -> 8
        NOVA_MCTRL4K         -> 16
        NOVA_VX1000          -> 10
        NOVA_VX4S            -> 4
        NOVA_MCTRL660_PRO    -> 6
        NOVA_MX20            -> 6
        NOVA_MX40            -> 20   // 40 in forty-port mode (ScreenWall.effectiveProcessorPorts)
        NOVA_KU20            -> 6
        COLORLIGHT_X4        -> 4
        COLORLIGHT_X16       -> 16
        COLORLIGHT_X20       -> 20
        COLORLIGHT_X26       -> 26
        COLORLIGHT_X40       -> 40
        MEGAPIXEL_HELIOS     -> 96   // 8 SFP+ → 8 switches × 12 ports
    }

    /**
     * Fixed per-port pixel cap (pixels/port).
     * Null means the processor has no fixed per-port cap.
     */
    val fixedMaxPixelsPerPort: Int? get() = when (this) {
        // The else branch means a new entry silently gets no per-port cap unless it is listed
        // here.
        BROMPTON_SQ200 -> 5_250_000   // QD-S box port
        COLORLIGHT_X4, COLORLIGHT_X16, COLORLIGHT_X20, COLORLIGHT_X26, COLORLIGHT_X40 -> 655_360
        else           -> null
    }

    // ── Canvas ────────────────────────────────────────────────────────

    /** Maximum canvas width in pixels. */
    val maxPixelWidth: Int get() = when (this) {
        BROMPTON_SX40        -> 4096
        BROMPTON_SQ200       -> 8192
        BROMPTON_M2B         -> 1920
        BROMPTON_S8          -> 4096
        NOVA_MCTRL4K         -> 7680
        NOVA_VX1000          -> 10000
        NOVA_VX4S            -> 3840
        NOVA_MCTRL660_PRO    -> 8192
        NOVA_MX20, NOVA_MX40, NOVA_KU20 -> 16384
        COLORLIGHT_X4, COLORLIGHT_X16, COLORLIGHT_X20, COLORLIGHT_X26, COLORLIGHT_X40 -> 16384
        MEGAPIXEL_HELIOS     -> 8192
    }

    /** Maximum canvas height in pixels. */
    val maxPixelHeight: Int get() = when (this) {
        BROMPTON_SX40        -> 2160
        BROMPTON_SQ200       -> 4320
        BROMPTON_M2B         -> 1080
        BROMPTON_S8          -> 2160
        NOVA_MCTRL4K         -> 7680
        NOVA_VX1000          -> 8192
        NOVA_VX4S            -> 1920
        NOVA_MCTRL660_PRO    -> 1152
        NOVA_MX20, NOVA_MX40, NOVA_KU20 -> 8192
        COLORLIGHT_X4, COLORLIGHT_X16, COLORLIGHT_X20, COLORLIGHT_X26, COLORLIGHT_X40 -> 8192
        MEGAPIXEL_HELIOS     -> 4320
    }

    /** Human-readable max raster description. */
    val maxRasterDescription: String
        get() = if (this == NOVA_MCTRL4K) "7680px max (W or H)"
                else "$maxPixelWidth × $maxPixelHeight px"

    /** Total pixel capacity (absolute maximum, pixels). */
    val maxTotalPixels: Int get() = when (this) {
        BROMPTON_SX40        -> 9_000_000
        BROMPTON_SQ200       -> 36_000_000
        BROMPTON_M2B         -> 1_300_000
        BROMPTON_S8          -> 4_500_000
        NOVA_MCTRL4K         -> 8_800_000
        NOVA_VX1000          -> 4_650_000
        NOVA_VX4S            -> 2_300_000
        NOVA_MCTRL660_PRO    -> 2_300_000
        NOVA_MX20            -> 3_900_000
        NOVA_MX40            -> 9_000_000
        NOVA_KU20            -> 3_900_000
        // Only X4 and X16 equal portsPerUnit × 655,360. The other entries hold their own figures
        // rather than this product.
        COLORLIGHT_X4        -> 2_621_440   // 4 × 655,360
        COLORLIGHT_X16       -> 10_485_760  // 16 × 655,360
        COLORLIGHT_X20       -> 13_000_000
        COLORLIGHT_X26       -> 17_030_000
        COLORLIGHT_X40       -> 26_210_000
        MEGAPIXEL_HELIOS     -> 35_300_000
    }

    /**
     * Minimum canvas dimension; 720 for the Brompton processors.
     * Null = no constraint.
     */
    val minCanvasDimension: Int? get() = when (this) {
        // The else branch means a new entry gets no minimum, including a new Brompton entry that
        // is not added to this list.
        BROMPTON_SX40,
        BROMPTON_SQ200,
        BROMPTON_M2B,
        BROMPTON_S8           -> 720
        else                  -> null
    }

    // ── Distribution boxes ────────────────────────────────────────────

    /** True for processors whose panels are driven through Brompton XD distribution boxes. */
    val usesXDBoxes: Boolean get() = this == BROMPTON_SX40

    /** True for processors whose panels are driven through Brompton QD-S distribution boxes. */
    val usesQDSBoxes: Boolean get() = this == BROMPTON_SQ200

    /** True for processors whose panels are driven through network switches (Megapixel VR). */
    val usesHeliosSwitches: Boolean get() = this == MEGAPIXEL_HELIOS

    /** True for any processor family that uses an intermediate distribution / switch box. */
    val usesDistributionBoxes: Boolean get() = usesXDBoxes || usesQDSBoxes || usesHeliosSwitches

    /** Display name of the distribution / switch box, or null for direct-drive processors. */
    val distributionBoxName: String? get() = when {
        // Branch order only matters if more than one flag is true. Each flag is tied to a single
        // entry, so at most one is true for any processor.
        usesXDBoxes        -> "XD Box"
        usesQDSBoxes       -> "QD-S"
        usesHeliosSwitches -> "Network Switch"
        else               -> null
    }

    /** Number of panel ports delivered by each distribution box, or null for direct-drive. */
    val portsPerDistributionBox: Int? get() = when {
        // Helios and QD-S both give 12 ports per box, which is why Helios reaches 96 panel ports
        // from 8 switches.
        usesXDBoxes        -> 10
        usesQDSBoxes       -> 12
        usesHeliosSwitches -> 12
        else               -> null
    }

    // ── Flags ─────────────────────────────────────────────────────────

    /** True for legacy / discontinued processors that may still be encountered in the field. */
    val isLegacy: Boolean get() = this == BROMPTON_M2B || this == NOVA_VX4S

    /** True for processors flagged as prerelease. */
    val isPrerelease: Boolean get() = this == BROMPTON_SQ200

    /** True for the Novastar COEX controllers, which take the MX receiving-card and backup settings. */
    val isCoex: Boolean get() = this == NOVA_MX20 || this == NOVA_MX40 || this == NOVA_KU20

    /** True for processors whose OPT outputs can feed CVT fiber boxes. */
    val supportsCvt: Boolean get() = this == NOVA_MCTRL4K || isCoex

    // ── Descriptions ──────────────────────────────────────────────────

    /** Port output summary */
    val outputDescription: String get() = when (this) {
        BROMPTON_SX40      -> "4 × 10GbE → XD boxes (40 × 1GbE panel ports)"
        BROMPTON_SQ200     -> "2 × 100G QSFP28 → QD-S box (12 × 10G SFP+ panel ports, 5.25M px/port)"
        BROMPTON_M2B       -> "4 × 1GbE direct panel outputs"
        BROMPTON_S8        -> "8 × 1GbE direct panel outputs"
        NOVA_MCTRL4K       -> "16 × 1GbE direct panel outputs"
        NOVA_VX1000        -> "10 × 1GbE direct panel outputs"
        NOVA_VX4S          -> "4 × 1GbE direct panel outputs"
        NOVA_MCTRL660_PRO  -> "6 × 1GbE direct panel outputs"
        NOVA_MX20          -> "6 × 1GbE direct panel outputs (OPT to CVT fiber boxes)"
        NOVA_MX40          -> "20 × 1GbE panel outputs, 40 in forty-port mode (OPT to CVT fiber boxes)"
        NOVA_KU20          -> "6 × 1GbE direct panel outputs (OPT to CVT fiber boxes)"
        COLORLIGHT_X4      -> "4 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        COLORLIGHT_X16     -> "16 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        COLORLIGHT_X20     -> "20 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        COLORLIGHT_X26     -> "26 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        COLORLIGHT_X40     -> "40 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        MEGAPIXEL_HELIOS   -> "8 × 10GbE SFP+ fiber → 8 network switches × 12 ports (96 panel ports, 1GbE or 2.5GbE)"
    }

    /** Use-case summary */
    val useCaseSummary: String get() = when (this) {
        BROMPTON_SX40 -> "High-pixel-count touring and fixed-install flagship. Delivers 40 × 1GbE panel ports via XD distribution boxes. Up to 9M pixels, 4096×2160 raster per zone."
        BROMPTON_SQ200 -> "Next-generation very-high-pixel-count processor. 2 × 100G QSFP28 outputs feed a QD-S box delivering 12 × 10G SFP+ panel connections. Up to 36M pixels at 8192×4320 raster. Panels require G1 receiving cards or connect via XD boxes."
        BROMPTON_M2B -> "Legacy processor (discontinued). 1080p canvas, 4 direct 1GbE ports. May still be encountered on older touring rigs or fixed installs. Refer to the datasheet for documentation."
        BROMPTON_S8 -> "Mid-range 4K-capable processor. 8 direct 1GbE ports for larger installations without distribution box complexity. Up to 4.5M pixels, 4096×2160 raster."
        NOVA_MCTRL4K -> "Flagship Novastar processor. 16 direct 1GbE ports for 8K-wide canvas capability via DisplayPort input. Up to 8.8M pixels, 7680px max width or height."
        NOVA_VX1000 -> "All-in-one video controller popular in corporate AV and touring. 10 direct 1GbE ports with built-in video processing and scaling. Up to 4.65M pixels, 10,000×8,192 raster."
        NOVA_VX4S -> "Legacy mid-range touring processor (older generation). 4 direct 1GbE ports, up to 2.3M pixels, 3,840×1,920 raster. Commonly found on older touring rigs."
        NOVA_MCTRL660_PRO -> "Mid-range sending controller common in rental and staging. 6 direct 1GbE ports, up to 2.3M pixels, 8,192×1,152 raster."
        NOVA_MX20 -> "Novastar COEX controller. 6 × 1GbE ports, up to 3.9M pixels, 16,384×8,192 raster. OPT outputs can feed CVT fiber boxes."
        NOVA_MX40 -> "Novastar COEX flagship controller. 20 × 1GbE ports, or 40 in forty-port mode, up to 9M pixels, 16,384×8,192 raster. OPT outputs can feed CVT fiber boxes."
        NOVA_KU20 -> "Novastar COEX controller. 6 × 1GbE ports, up to 3.9M pixels, 16,384×8,192 raster. OPT outputs can feed CVT fiber boxes."
        COLORLIGHT_X4 -> "Entry-level Colorlight processor for smaller installs and touring. 4 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 2.62M pixels, 16,384×8,192 raster."
        COLORLIGHT_X16 -> "Mid-to-high-end Colorlight processor for rental and staging. 16 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 10.49M pixels, 16,384×8,192 raster."
        COLORLIGHT_X20 -> "High-capacity Colorlight processor for large-scale touring and installs. 20 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 13M pixels, 16,384×8,192 raster."
        COLORLIGHT_X26 -> "High-capacity Colorlight processor for large-scale touring and installs. 26 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 17.03M pixels, 16,384×8,192 raster."
        COLORLIGHT_X40 -> "Flagship Colorlight processor for very large LED touring and fixed installs. 40 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 26.21M pixels, 16,384×8,192 raster."
        MEGAPIXEL_HELIOS -> "High-end LED processor by Megapixel VR. 8 × 10GbE SFP+ fiber outputs feed up to 8 network switches, each delivering 12 ports of 1GbE or 2.5GbE to panels. 10–12 bit color only. Up to 35.3M pixels. Per-port capacity scales with FPS, bit depth, and switch type."
    }

    /**
     * Bit depths this processor can drive.
     * Novastar and Colorlight processors are limited to 8-bit, the Helios to 10-bit and 12-bit.
     * All other processors accept the full BitDepth range.
     * The Novastar COEX controllers (MX20, MX40, KU20) accept the full range as well.
     */
    val allowedBitDepths: List<BitDepth> get() = when (this) {
        // The else branch gives any entry not listed here, including new ones, every BitDepth, as
        // a fresh list on each call.
        NOVA_MCTRL4K,
        NOVA_VX1000, NOVA_VX4S, NOVA_MCTRL660_PRO,
        COLORLIGHT_X4, COLORLIGHT_X16, COLORLIGHT_X20, COLORLIGHT_X26, COLORLIGHT_X40      -> listOf(BitDepth.BIT8)
        MEGAPIXEL_HELIOS                                                                    -> listOf(BitDepth.BIT10, BitDepth.BIT12)
        else -> BitDepth.entries.toList()
    }

    /**
     * Both tables are rebuilt on every call, since they are local to the function.
     */
    companion object {
        /**
         * Returns the max pixels per output port for the Megapixel Helios.
         *
         * Look-up is by exact integer fps in the 1GbE tables; other rates fall back to
         * 306,000,000 ÷ (fps × bits).  2.5GbE switches scale the 1GbE value by 2.5.
         *
         * @param fps          panel refresh rate (integer Hz)
         * @param bits         bit depth: ≤ 10 → 10-bit table; above → 12-bit table
         * @param switchMode   [HeliosSwitchMode.ONE_GBE] or [HeliosSwitchMode.TWO_POINT_FIVE_GBE]
         */
        fun heliosPixelsPerPort(fps: Int, bits: Int, switchMode: HeliosSwitchMode): Int {
            // fps → pixels/port at 1GbE
            val table10bit = mapOf(
                24 to 1_275_000, 25 to 1_225_000, 30 to 1_020_000,
                48 to   635_000, 50 to   610_000, 60 to   510_000,
                120 to  240_000, 144 to  195_000, 240 to  100_000
            )
            // These are the 1GbE values for 12-bit output. Each one is below the 10-bit value for
            // the same fps.
            val table12bit = mapOf(
                24 to 1_062_500, 25 to 1_020_000, 30 to   850_000,
                48 to   531_000, 50 to   510_000, 60 to   425_000,
                120 to  200_000, 144 to  160_000, 240 to   90_000
            )
            // Any bits value of 10 or less, including 8 and values of zero or below, uses the
            // 10-bit table. Values of 11 and above use the 12-bit table.
            val table = if (bits <= 10) table10bit else table12bit
            // 1GbE base; fallback (non-standard rates): 306,000,000 ÷ (fps × bits)
            val oneGbePixels = table[fps] ?: (306_000_000 / (fps * bits).coerceAtLeast(1))
            return when (switchMode) {
                // The 1GbE value is returned unchanged, whether it came from the table or from the
                // formula.
                HeliosSwitchMode.ONE_GBE -> oneGbePixels
                // The 1GbE value is scaled in Double and then truncated by toInt. For example, 24
                // fps at 10-bit gives 1,275,000 × 2.5 = 3,187,500, and 240 fps at 12-bit gives
                // 90,000 × 2.5 = 225,000.
                HeliosSwitchMode.TWO_POINT_FIVE_GBE -> (oneGbePixels * 2.5).toInt()
            }
        }
    }
}
