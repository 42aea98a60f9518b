/*
 * Builds a fixed, read-only list of gear templates once, with one entry per call of the local
 * helper, in source order. Each entry pairs a display name and GearItem category with a
 * QuantityMode and a numeric rate, which is stored as ratePerUnit. The mode ties a template to one
 * kind of count, and the rate sits beside it. Fixed hardware comes first, grouped by kind, and one
 * panel template for each ProductType.builtinCases entry is appended last. Every entry starts
 * active, and the spare count stays zero unless a call passes one.
 */
package com.lorlanix.models

// MARK: - Built-in templates

val builtInGearTemplates: List<GearTemplate> = buildList {
    // This helper is visible only inside the buildList block and appends to the list under
    // construction, so call order is list order. spare defaults to 0 and notes to an empty string.
    // The product loop at the end calls it with named arguments, so renaming these parameters
    // breaks that call.
    fun t(name: String, cat: GearItem.GearCategory, mode: QuantityMode, rate: Double,
          spare: Int = 0, notes: String = "") {
        // isActive is set to true for every built-in entry, so nothing in this block creates an
        // inactive template.
        add(GearTemplate(name = name, category = cat, qtyMode = mode, ratePerUnit = rate,
            spareQty = spare, notes = notes, isActive = true))
    }

    // ── PROJECTORS ────────────────────────────────────────────────────────────
    t("HD Projector", GearItem.GearCategory.FIXTURES,
        QuantityMode.PER_PROJECTOR_SCREEN, 1.0,
        notes = "720p / 1080p / WXGA / WUXGA / WQHD. Only counted on projector screens.")
    // Both projector entries share PER_PROJECTOR_SCREEN at rate 1.0 and differ only in name and
    // notes.
    t("4K Projector", GearItem.GearCategory.FIXTURES,
        QuantityMode.PER_PROJECTOR_SCREEN, 1.0,
        notes = "3840×2160 or DCI 4K. Only counted on projector screens.")

    // ── RIGGING ───────────────────────────────────────────────────────────────
    t("Chain Motor (1T)", GearItem.GearCategory.RIGGING_HANGING,
        QuantityMode.CHAIN_MOTOR, 4.0,
        notes = "1-ton motors. Qty based on wall weight and width (max 75% WLL / 1500 lbs per motor).")
    // The hanging hardware kit and the safety cable below use the same PER_COLUMN mode and rate,
    // so they follow the same column count one for one.
    t("Hanging Hardware Kit", GearItem.GearCategory.RIGGING_HANGING,
        QuantityMode.PER_COLUMN, 1.0,
        notes = "Clamps, connectors, and hanging hardware per hanging column.")
    t("Safety Cable", GearItem.GearCategory.RIGGING_HANGING,
        QuantityMode.PER_COLUMN, 1.0,
        notes = "One safety cable per hanging column.")
    t("Ground Support Base Plate", GearItem.GearCategory.RIGGING_FLOOR,
        QuantityMode.PER_COLUMN, 1.0,
        notes = "One base plate per column for ground-stacked screens.")
    // This entry uses the same PER_COLUMN mode as the base plate, but at rate 2.0 against the
    // plate's 1.0, matching the two uprights per column named in its note.
    t("Ground Support Upright", GearItem.GearCategory.RIGGING_FLOOR,
        QuantityMode.PER_COLUMN, 2.0,
        notes = "Two uprights per floor column.")
    // The rate 3.0 equals the 3m section length in the name, so keep the name and the rate in
    // step.
    t("Truss Section (3m)", GearItem.GearCategory.RIGGING_HARDWARE,
        QuantityMode.PER_SCREEN_WIDTH, 3.0,
        notes = "3m/10ft sections — ceil(screen width / section length).")

    // ── SIGNAL / BROMPTON ─────────────────────────────────────────────────────
    t("Brompton Tessera SX40 Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_SX40_SCREEN, 1.0,
        notes = "1 per SX40-assigned screen. 4×10GbE → XD boxes.")
    // The QD-S distribution unit further down reuses PER_SQ200_SCREEN, so it follows the same
    // screen count as this processor.
    t("Brompton Tessera SQ200 Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_SQ200_SCREEN, 1.0,
        notes = "1 per SQ200-assigned screen. 2×100G QSFP28 → QD-S box. 36M px.")
    t("Brompton Tessera S8 Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_S8_SCREEN, 1.0,
        notes = "1 per S8 processor unit. 8×1GbE direct outputs, 4.5M px.")
    t("Brompton Tessera M2B Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_M2B_SCREEN, 1.0,
        notes = "1 per M2B-assigned screen. Legacy 1080p, 4×1GbE direct outputs.")

    // ── NOVASTAR PROCESSORS ───────────────────────────────────────────────────
    t("Novastar MCTRL4K Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_MCTRL4K_UNIT, 1.0,
        notes = "16×1GbE direct outputs · 8.8M px · 7680px max W or H")
    // Each Novastar model gets its own PER_..._UNIT mode at rate 1.0. Their port, pixel and raster
    // figures exist only in the notes text, not in any field.
    t("Novastar VX1000 Video Controller", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_VX1000_UNIT, 1.0,
        notes = "10×1GbE direct outputs · 4.65M px · 10,000×8,192 raster")
    t("Novastar VX4S Processor (Legacy)", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_VX4S_UNIT, 1.0,
        notes = "4×1GbE direct outputs · 2.3M px · 3,840×1,920 raster · legacy")
    t("Novastar MCTRL660 Pro Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_MCTRL660_UNIT, 1.0,
        notes = "6×1GbE direct outputs · 2.3M px · 8,192×1,152 raster")

    // ── COLORLIGHT PROCESSORS ─────────────────────────────────────────────────
    t("Colorlight X4 Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_CLX4_UNIT, 1.0,
        notes = "4×1GbE · 8-bit · 655,360 px/port · 2.62M px")
    // The Colorlight models follow the same pattern: X4 through X40 each have a distinct mode, and
    // their capacity figures are text only.
    t("Colorlight X16 Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_CLX16_UNIT, 1.0,
        notes = "16×1GbE · 8-bit · 655,360 px/port · 10.49M px")
    t("Colorlight X20 Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_CLX20_UNIT, 1.0,
        notes = "20×1GbE · 8-bit · 655,360 px/port · 13M px")
    t("Colorlight X26 Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_CLX26_UNIT, 1.0,
        notes = "26×1GbE · 8-bit · 655,360 px/port · 17.03M px")
    t("Colorlight X40 Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_CLX40_UNIT, 1.0,
        notes = "40×1GbE · 8-bit · 655,360 px/port · 26.21M px")

    // ── HELIOS ────────────────────────────────────────────────────────────────
    t("Megapixel VR Helios Processor", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_HELIOS_UNIT, 1.0,
        notes = "8×10GbE SFP+ fiber → 8 network switches × 12 ports · 35.3M px · 10–12 bit")
    // This entry shares PER_HELIOS_UNIT with the processor above, but at rate 8.0 with one spare,
    // against the processor's rate 1.0 and no spare.
    t("Network Switch (Helios)", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_HELIOS_UNIT, 8.0, spare = 1,
        notes = "8 switches per Helios unit · 12 panel ports each · 1×10GbE SFP+ uplink")
    // This entry is also rate 8.0 under PER_HELIOS_UNIT, like the switch entry, but it carries two
    // spares instead of one.
    t("10GbE LC Fiber Cable (Helios to Switch)", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_HELIOS_UNIT, 8.0, spare = 2,
        notes = "1 per network switch · 8 per Helios unit · SFP+ transceiver required each end")

    // ── GENERIC PORT-BASED ────────────────────────────────────────────────────
    t("Ethernet Cat5e Cable", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_SIGNAL_PORT, 1.0, spare = 5,
        notes = "1 per signal port · all processor types · includes redundant backup ports when active")

    // ── BROMPTON DISTRIBUTION UNITS ───────────────────────────────────────────
    t("Brompton Tessera XD Distribution Unit", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_SX40_SCREEN, 1.0,
        notes = "For SX40. Approx 1 per screen. 10×1GbE ports.")
    // The XD unit is tied to PER_SX40_SCREEN, the same mode and rate as the SX40 processor.
    t("Brompton QD-S Distribution Unit", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_SQ200_SCREEN, 1.0,
        notes = "For SQ200. 2×100G in, 12×10G SFP+ outputs.")
    // The HDMI cable and the Opticon cable below both use PER_SCREEN at rate 2.0.
    t("6' HDMI Cable", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_SCREEN, 2.0,
        notes = "Source → Processor · 2 per processor (primary + spare).")
    t("Opticon Duo Fiber / Cat6a Cable", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_SCREEN, 2.0,
        notes = "Processor to XD/QD-S link — 2 per screen (redundancy).")
    // The Ethercon Jumper and the TRUE1 Jumper in the power section share PER_NON_CARBON_PANEL at
    // rate 1.0.
    t("Ethercon Jumper", GearItem.GearCategory.SIGNAL,
        QuantityMode.PER_NON_CARBON_PANEL, 1.0,
        notes = "Tile-to-tile signal jumper — 1 per panel. Not needed for Carbon 3/5/8.")

    // ── POWER ─────────────────────────────────────────────────────────────────
    t("Socapex Distro (400A)", GearItem.GearCategory.POWER,
        QuantityMode.SOCAPEX_DISTRO, 400.0,
        notes = "Auto-calculated: optimal 400A/200A/100A combo.")
    // The three distro entries share SOCAPEX_DISTRO and differ only by rate. Each rate equals the
    // amp rating in its name: 400.0, 200.0 and 100.0.
    t("Socapex Distro (200A)", GearItem.GearCategory.POWER,
        QuantityMode.SOCAPEX_DISTRO, 200.0,
        notes = "Auto-calculated: optimal 400A/200A/100A combo.")
    t("Socapex Distro (100A)", GearItem.GearCategory.POWER,
        QuantityMode.SOCAPEX_DISTRO, 100.0,
        notes = "Auto-calculated: optimal 400A/200A/100A combo.")
    // The cable and the breakout below share SOCAPEX_CABLE at rate 1.0.
    t("Socapex Cable", GearItem.GearCategory.POWER,
        QuantityMode.SOCAPEX_CABLE, 1.0,
        notes = "Total Socapex runs from the power wiring tab.")
    t("15' Socapex Breakout to NAC3FX-W TRUE1 (Female)", GearItem.GearCategory.POWER,
        QuantityMode.SOCAPEX_CABLE, 1.0,
        notes = "Socapex → TRUE1 breakout — 1 per Socapex run.")
    t("TRUE1 Jumper", GearItem.GearCategory.POWER,
        QuantityMode.PER_NON_CARBON_PANEL, 1.0,
        notes = "Tile-to-tile power jumper — 1 per panel. Not needed for Carbon 3/5/8.")
    // This is the only entry using INTER_COLUMN_JUMPS, and it carries two spares.
    t("PowerCON TRUE1 Cable (6m)", GearItem.GearCategory.POWER,
        QuantityMode.INTER_COLUMN_JUMPS, 1.0, spare = 2,
        notes = "Inter-column power loop cable — 1 per column-to-column jump. BO/BO2 excluded.")

    // ── ACCESSORIES ───────────────────────────────────────────────────────────
    t("DeWALT 3 x 360 Line Laser", GearItem.GearCategory.ACCESSORIES,
        QuantityMode.FIXED, 1.0,
        notes = "Always required for LED screen alignment.")
    // The FIXED entries use rate 1.0 and are not tied to any screen count in this block.
    t("24\" Level", GearItem.GearCategory.ACCESSORIES,
        QuantityMode.FIXED, 1.0,
        notes = "For plumb leveling of floor-stacked screens.")
    t("Dead-Blow Mallet ( LED Only )", GearItem.GearCategory.ACCESSORIES,
        QuantityMode.FIXED, 1.0,
        notes = "For rigging assembly on floor-stacked screens.")
    // This is the only entry using IF_GRAPHITE_EXISTS.
    t("ROE GP Service Vacuum Kit", GearItem.GearCategory.ACCESSORIES,
        QuantityMode.IF_GRAPHITE_EXISTS, 1.0,
        notes = "Required for GP tile service. Only appears when a Graphite screen is present.")

    // ── Product panels ───────────────────────────────────────────────────────
    for (p in ProductType.builtinCases) {
        // Each built-in product gets one template, named by its rawValue, in FIXTURES with
        // PER_PRODUCT_PANEL at rate 1.0. In the notes, toInt truncates the sizes and watts, so
        // 500.9 mm becomes "500". Weight is formatted to one decimal in the default locale, so
        // 17.64 gives "17.6" or "17,6" depending on that locale.
        t(
            name = p.rawValue,
            cat = GearItem.GearCategory.FIXTURES,
            mode = QuantityMode.PER_PRODUCT_PANEL,
            rate = 1.0,
            notes = "${p.panelWidthMM.toInt()}×${p.panelHeightMM.toInt()}mm | " +
                "${p.pixelsWide}×${p.pixelsTall}px | ${p.wattsPerPanel.toInt()}W/panel | " +
                "${"%.1f".format(p.weightPerFullTile)}lbs/panel | ${p.maxNits} nits",
        )
    }
}
