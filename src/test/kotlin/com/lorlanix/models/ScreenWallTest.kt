/*
 * Checks the derived values of ScreenWall: tile and panel counts, pixel sizes, companion rows for
 * corner and triangle tiles, canvas splits and crops, and projector blending. It also checks power
 * and weight and port, box and processor counts for several processor families, plus JSON encoding
 * and decoding with defaults. Each test builds a wall with the graphite or custom helper or by
 * copy(), so only the named fields differ from the defaults. The expected values are written as
 * the arithmetic from the per-tile specs in the comments, so a failing number can be traced back
 * to its step.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScreenWallTest {
    // GRAPHITE full tile: 192×384 px, 320 W, 20.9 lbs; its half rows are GRAPHITE_HALF tiles
    // (192×192 px, 160 W, 10.5 lbs). At 60 Hz and 10 bits a port carries 252,000,000 / 600 = 420,000 px.
    private fun graphite(w: Int, h: Int) = ScreenWall(widthPanels = w, heightRows = h)

    // A 100×100 px custom panel at 50 W.
    private val custom100 = CustomProduct(pixelsWide = 100, pixelsTall = 100, wattsPerPanel = 50.0)
    /**
     * Custom walls use the 100 × 100 px panel, so column and port arithmetic comes in round
     * hundreds.
     */
    private fun custom(w: Int, h: Int) = ScreenWall(widthPanels = w, heightRows = h, product = ProductType.CUSTOM, customSpec = custom100)

    // ── Resolution and panel counts ─────────────────────────────────────────

    @Test
    fun `a half row counts as half-height tiles of the half product and half the pixels`() {
        // 4 × 3 with a half first row: 2 full rows of 4 tiles and one half row of 4. The height is
        // 384 + 384 + 192 = 960 px, or 2.5 panels.
        val w = graphite(4, 3).copy(firstRowHalf = true)
        assertEquals(8, w.fullTileCount)
        assertEquals(4, w.halfTileCount)
        assertEquals(12, w.totalPanelCount)
        assertEquals(2.5, w.heightPanels)
        assertEquals(768, w.pixelWidth)
        assertEquals(2 * 384 + 192, w.pixelHeight)
        assertEquals("768×960", w.resolution)
        assertEquals(768 * 960, w.totalPixels)
    }

    @Test
    fun `half rows add no tiles without a half product and halve odd panels downwards`() {
        // BLACK_ONYX has no half product, so the half row adds no half tiles and the total is 8.
        // The pixel height still halves that row to 72 px.
        val onyx = ScreenWall(widthPanels = 4, heightRows = 3, firstRowHalf = true, product = ProductType.BLACK_ONYX)
        assertEquals(0, onyx.halfTileCount)
        assertEquals(8, onyx.totalPanelCount)
        assertEquals(2 * 144 + 72, onyx.pixelHeight)
        val odd = ScreenWall(widthPanels = 1, heightRows = 2, lastRowHalf = true, product = ProductType.CUSTOM,
            customSpec = CustomProduct(pixelsWide = 100, pixelsTall = 175))
        // 175 / 2 rounds down to 87.
        assertEquals(175 + 87, odd.pixelHeight)
        // A wall 0 panels wide is empty. Its resolution is the empty string, and power, weight and
        // ports are null, not zero.
        val empty = graphite(0, 3)
        assertTrue(empty.isEmpty)
        assertEquals("", empty.resolution)
        assertNull(empty.powerWatts)
        assertNull(empty.weightLbs)
        assertNull(empty.portsNeeded)
    }

    @Test
    fun `a top corner tile adds a half-panel companion row to the two outer columns`() {
        // A TL corner gives a companion on columns 0 and 1 only, so those columns show 4 visual
        // rows and column 3 shows 3.
        val w = graphite(4, 3).copy(cornerTiles = setOf(CornerPosition.TL))
        assertTrue(w.hasTopCompanion(0) && w.hasTopCompanion(1))
        assertFalse(w.hasTopCompanion(2))
        assertEquals(4, w.visualRowCount(0))
        assertEquals(3, w.visualRowCount(3))
        // The companion sits under visual row 0, so visual row 2 is logical row 1.
        assertTrue(w.isCompanionRow(1, 0))
        assertNull(w.logicalRow(1, 0))
        assertEquals(1, w.logicalRow(2, 0))
        assertEquals(192, w.visualRowPixelHeight(1, 0))
        // The corner cell of row 0 turns half height on columns 0–1: 2 × (36,864 + 2 × 73,728) + 2 × 3 × 73,728.
        assertTrue(w.isHalfHeightPanel(0, 1))
        assertFalse(w.isHalfHeightPanel(0, 2))
        assertEquals(811_008, w.totalPixels)
        // The companion changes pixels but not totalPanelCount, which stays 12.
        assertEquals(12, w.totalPanelCount)
    }

    @Test
    fun `a bottom triangle adds its companion just above the last visual row`() {
        // A BR triangle gives companions on columns 2 and 3. On column 3 the companion is visual
        // row 2, so visual row 3 maps back to logical row 2.
        val w = graphite(4, 3).copy(triangleTiles = setOf(TrianglePosition.BR))
        assertTrue(w.hasBottomCompanion(2) && w.hasBottomCompanion(3))
        assertFalse(w.hasBottomCompanion(1))
        assertTrue(w.isCompanionRow(2, 3))
        assertEquals(2, w.logicalRow(3, 3))
        // The triangle turns logical row 2 on column 3 into a half-height cell.
        assertTrue(w.isHalfHeightPanel(2, 3))
    }

    @Test
    fun `corner tiles give no companion on a half row, on GRAPHITE_HALF or on products without them`() {
        // A half top row already holds half-height cells, so no companion is added and cell (0, 3)
        // simply stays half height.
        val halfTop = graphite(4, 3).copy(firstRowHalf = true, cornerTiles = setOf(CornerPosition.TL))
        assertFalse(halfTop.hasTopCompanion(0))
        assertTrue(halfTop.isHalfHeightPanel(0, 3))
        // On GRAPHITE_HALF the corner neither adds a companion nor marks cell (0, 0) as half.
        val gpHalf = graphite(4, 3).copy(product = ProductType.GRAPHITE_HALF, cornerTiles = setOf(CornerPosition.TL))
        assertFalse(gpHalf.hasTopCompanion(0))
        assertFalse(gpHalf.isHalfHeightPanel(0, 0))
        val onyx = graphite(4, 3).copy(product = ProductType.BLACK_ONYX, cornerTiles = setOf(CornerPosition.TL))
        // On BLACK_ONYX the corner tiles are dropped from activeCornerTiles entirely.
        assertTrue(onyx.activeCornerTiles.isEmpty())
        assertFalse(onyx.hasTopCompanion(0))
    }

    // ── Canvas crop and splits ──────────────────────────────────────────────

    @Test
    fun `split rows deal the columns out and stack full-height copies, split columns do the reverse`() {
        // 10 × 2 Graphite: 1920 × 768 px.
        val rows = graphite(10, 2).copy(canvasSplitRows = 3, canvasRowSpacingY = 20)
        // The 10 columns are dealt into 3 rows, 4 columns wide at most: 4 × 192 = 768 px across.
        // Three 768 px full-height copies plus 2 gaps of 20 px stack below each other.
        assertEquals(4 * 192, rows.effectiveCanvasWidth)
        assertEquals(768 * 3 + 20 * 2, rows.effectiveCanvasHeight)
        val cols = graphite(10, 2).copy(canvasSplitCols = 2, canvasColSpacingX = 10)
        // Two full-width copies sit side by side with one 10 px gap. The height is 768 / 2 = 384
        // px.
        assertEquals(1920 * 2 + 10, cols.effectiveCanvasWidth)
        assertEquals(384, cols.effectiveCanvasHeight)
        // With both set, the row split wins.
        assertEquals(4 * 192, rows.copy(canvasSplitCols = 2).effectiveCanvasWidth)
    }

    @Test
    fun `a manual crop keeps the columns and rows it overlaps`() {
        // Crop 200..600 px across: column 0 (0..192) and column 4 (768..) fall outside.
        val w = graphite(10, 2).copy(manualCanvasWidth = 400, manualCanvasOffsetX = 200)
        assertFalse(w.isColumnWithinCanvas(0))
        assertTrue(w.isColumnWithinCanvas(3))
        assertFalse(w.isColumnWithinCanvas(4))
        // Only columns 1–3 overlap the crop, so 3 columns count.
        assertEquals(3, w.canvasWidthPanels)
        assertEquals(400, w.effectiveCanvasWidth)
        // totalPixels counts the full pixels of the kept columns, 3 × 2 tiles of 192 × 384, not
        // the 400 px crop width.
        assertEquals(3 * 2 * 192 * 384, w.totalPixels)
        // Crop 100..400 px down: row 0 keeps 284 lines, row 1 (384..768) keeps 16.
        val v = graphite(10, 2).copy(manualCanvasHeight = 300, manualCanvasOffsetY = 100)
        // Both full rows overlap the crop. The last field adds up the kept lines: 284 + 16 = 300.
        assertEquals(ScreenWall.CanvasLogicalRowStats(2, 0, 300), v.canvasLogicalRowStats)
        assertEquals(300, v.effectiveCanvasHeight)
        // An offset of 400 starts below row 0's 0–384 px, so visual row 0 lies outside.
        assertFalse(v.copy(manualCanvasOffsetY = 400, manualCanvasHeight = null).isVisualRowWithinCanvas(0))
        // An offset alone runs to the bottom: the 192 px half row keeps 92 lines, both full rows stay.
        val half = graphite(4, 3).copy(firstRowHalf = true, manualCanvasOffsetY = 100)
        assertEquals(ScreenWall.CanvasLogicalRowStats(2, 1, 92 + 768), half.canvasLogicalRowStats)
    }

    // ── Projector blend ─────────────────────────────────────────────────────

    @Test
    fun `projector seams lose one blend overlap each`() {
        val spec = ProjectorSpec(ProjectorResolution.HD, blendOverlapPx = 200, blendOverlapVerticalPx = 120)
        val w = ScreenWall(widthPanels = 3, heightRows = 2, product = ProductType.PROJECTOR, projectorSpec = spec)
        // Each of the 2 seams between 3 projectors loses 200 px: 5760 − 400 = 5360. The 1 vertical
        // seam loses 120 px: 2160 − 120 = 2040.
        assertEquals(3 * 1920 - 2 * 200, w.pixelWidth)
        assertEquals(2 * 1080 - 120, w.pixelHeight)
        assertEquals(5360.0 / 5760.0, w.effectivePanelWidthRatio, 1e-12)
        assertEquals(2040.0 / 2160.0, w.effectivePanelHeightRatio, 1e-12)
        // Projector dimensions are given as a projector count, even with metric set.
        assertEquals("3 × 2 projectors", w.dimensions(useMetric = true))
        // Projectors need no ports, so the count is null.
        assertNull(w.portsNeeded)
        // One row has no vertical seam.
        val oneRow = w.copy(heightRows = 1)
        assertEquals(1080, oneRow.pixelHeight)
        assertEquals(1.0, oneRow.effectivePanelHeightRatio)
    }

    // ── Power and weight ────────────────────────────────────────────────────

    @Test
    fun `power counts half tiles at the half product's watts and scales with brightness`() {
        // 8 full × 320 W + 4 half × 160 W.
        val w = graphite(4, 3).copy(firstRowHalf = true, brightnessPercent = 50.0)
        assertEquals(3200.0, w.powerWatts)
        // adjustedPowerWatts scales the 3200 W by the 50 % brightness.
        assertEquals(1600.0, w.adjustedPowerWatts)
        // 8 × 20.9 + 4 × 10.5 lbs of tiles.
        assertEquals(209.2, w.panelWeightLbs, 1e-9)
        // Default SX40 with both redundancies: 2 primary ports → 4 ports, 2 mirrored XD boxes.
        // Boxes 2 × 4.7 kg, 2 + 2 cables at 1 kg, jumpers 12 × 0.25 kg; no Socapex under 12 panels.
        val box = 2 * 4.7 * 2.2046
        val rest = (2.0 + 2.0 + 12 * 0.25) * 2.2046
        assertEquals(box, w.processingWeightLbs, 1e-9)
        assertEquals(rest, w.cableWeightLbs, 1e-9)
        // 209.2 + 20.72324 + 15.4322 = 245.35544, ceiled to 245.36.
        assertEquals(245.36, w.weightLbs)
    }

    @Test
    fun `corner tiles replace the tile's watts with 260 W on a full row and 100 W on a half row`() {
        val full = graphite(4, 3).copy(cornerTiles = setOf(CornerPosition.TL))
        // 11 × 320 + 260 = 3780 W.
        assertEquals(12 * 320.0 + (260 - 320), full.powerWatts)
        // On a full Graphite row the 15.87312 lbs corner takes a full tile's place and a half tile is added.
        assertEquals(12 * 20.9 + 15.87312 + 10.5 - 20.9, full.panelWeightLbs, 1e-9)
        val half = full.copy(firstRowHalf = true)
        // 3200 − 320 + 100 = 2980 W.
        assertEquals(3200.0 + (100 - 320), half.powerWatts)
        val gpHalf = full.copy(product = ProductType.GRAPHITE_HALF)
        // On GRAPHITE_HALF all 12 tiles are 160 W, one of them replaced by 100 W: 1860 W.
        assertEquals(12 * 160.0 + (100 - 160), gpHalf.powerWatts)
    }

    @Test
    fun `a catalog override sets the panel watts but only a positive nits value`() {
        // The override's 300 W replaces the tile's watts, giving 3600 W. A maxNits of 0 is
        // ignored, so the default 1500 stays.
        val w = graphite(4, 3).copy(catalogSpecOverride = CustomProduct(wattsPerPanel = 300.0, maxNits = 0))
        assertEquals(12 * 300.0, w.powerWatts)
        assertEquals(1500, w.maxNits)
        assertEquals(2000, w.copy(catalogSpecOverride = CustomProduct(maxNits = 2000)).maxNits)
    }

    @Test
    fun `CVT box watts and weight are added at full power whatever the brightness`() {
        // MX20 over fibre: 4 ports fit one OPT feed, so one CVT10 box (18 W, 0.9 kg).
        val w = custom(8, 10).copy(processorType = ProcessorType.NOVA_MX20,
            mxConnection = MXSignalConnection.OPTICAL, brightnessPercent = 50.0)
        assertEquals(1, w.cvtBoxesNeeded)
        // 80 tiles × 50 W plus the 18 W box.
        assertEquals(80 * 50.0 + 18.0, w.powerWatts)
        // Brightness halves the tiles to 25 W each, but the box stays at 18 W.
        assertEquals(80 * 25.0 + 18.0, w.adjustedPowerWatts)
        // The box's 0.9 kg makes up all of the processing weight here.
        assertEquals(0.9 * 2.2046, w.processingWeightLbs, 1e-9)
    }

    // ── Ports and processors ────────────────────────────────────────────────

    @Test
    fun `ports, boxes and processors follow the pixel, port and raster limits`() {
        // 26 × 42 panels of 100 px: a 4200 px column fills one 420,000 px port, so 26 primaries.
        val w = custom(26, 42)
        assertEquals(26, w.basePrimaryPorts)
        assertEquals(52.0, w.portsNeeded)
        // 52 ports need 2 SX40s; each mirrors 13 ports on 2 + 2 XD boxes.
        assertEquals(8, w.xdBoxesNeeded)
        // 10.92M px > 9M, 52 ports > 40 and 4200 px > 2160 px each need 2.
        assertEquals(2, w.baseProcessorCount)
        assertTrue(w.exceedsProcessorCapacity)
        assertEquals("52 ports > 40 port limit · total pixels exceed SX40 budget · 4200px tall > 2160px raster limit",
            w.processorSplitReason)
        // 2 base processors plus 1 extra, doubled by processor redundancy: 6.
        assertEquals((2 + 1) * 2, w.copy(processorRedundancy = true, extraProcessors = 1).processorsNeededAlone)
    }

    @Test
    fun `XD redundancy adds backups for the first 10 ports, CD redundancy for ports past 20`() {
        val w = custom(26, 42)
        val none = w.copy(redundancy = false, cdRedundancy = false)
        val ab = w.copy(redundancy = true, cdRedundancy = false)
        val cd = w.copy(redundancy = false, cdRedundancy = true)
        // 26 primaries with no redundancy. XD redundancy adds 10 backups for ports 1–10, giving
        // 36. CD redundancy adds 6 for ports 21–26, giving 32.
        assertEquals(listOf(26.0, 36.0, 32.0), listOf(none, ab, cd).map { it.portsNeeded })
        assertEquals(listOf(3, 4, 4), listOf(none, ab, cd).map { it.xdBoxesNeeded })
        // A direct-drive processor just doubles for redundancy and has no boxes.
        val direct = w.copy(processorType = ProcessorType.NOVA_MCTRL4K)
        // 52 = 26 × 2.
        assertEquals(52.0, direct.portsNeeded)
        assertNull(direct.xdBoxesNeeded)
    }

    @Test
    fun `Helios packs whole columns per port or stacks a tall column over half-capacity ports`() {
        // 1,275,000 px per port at 60 Hz on 2.5GbE; a Graphite tile is 73,728 px.
        val packed = graphite(4, 3).copy(processorType = ProcessorType.MEGAPIXEL_HELIOS, redundancy = false)
        // 12 Graphite tiles × 73,728 = 884,736 px, which fits in one 1,275,000 px port.
        assertEquals(1.0, packed.portsNeeded)
        // 20 rows exceed one port: 17 tiles per port, halved to 8 rows, so 3 ports per column.
        val stacked = graphite(4, 20).copy(processorType = ProcessorType.MEGAPIXEL_HELIOS, redundancy = false)
        // 20 rows need ⌈20 / 8⌉ = 3 ports per column, so 4 columns take 12 ports.
        assertEquals(12.0, stacked.portsNeeded)
        // Processor redundancy doubles the 12 ports to 24.
        assertEquals(24.0, stacked.copy(processorRedundancy = true).portsNeeded)
    }

    @Test
    fun `panels per port round down to half panels on Graphite and whole panels elsewhere`() {
        // 420,000 / 73,728 = 5.7; 420,000 / 36,864 = 11.4.
        assertEquals(5.5, graphite(4, 3).maxPanelsPerPort)
        assertEquals(11.0, graphite(4, 3).copy(product = ProductType.GRAPHITE_HALF).maxPanelsPerPort)
    }

    @Test
    fun `COEX widens tiles to 128 px and adds the backups of its redundancy mode`() {
        // 950,000,000 / (48 bpp × 60 Hz) = 329,861 px per port; a 128 × 1000 px column fits twice.
        val w = custom(8, 10).copy(processorType = ProcessorType.NOVA_MX20)
        // A 100 × 100 tile widened to 128 px is 12,800 px. 329,861 / 12,800 = 25.8, rounded down
        // to 25.
        assertEquals(25.0, w.maxPanelsPerPort)
        // Two 128 × 1000 px columns per port give 8 / 2 = 4 ports.
        assertEquals(4.0, w.portsNeeded)
        // SPLIT redundancy doubles the 4 ports to 8.
        assertEquals(8.0, w.copy(mxRedundancyMode = MXRedundancyMode.SPLIT).portsNeeded)
        // Port 9 lies beyond the MX20's 6 ports, so only two custom pairs count.
        val pairs = listOf(MXBackupPair(5, 1), MXBackupPair(6, 2), MXBackupPair(9, 1))
        // 4 primaries plus the 2 valid pairs make 6.
        assertEquals(6.0, w.copy(mxRedundancyMode = MXRedundancyMode.CUSTOM, mxCustomBackups = pairs).portsNeeded)
    }

    @Test
    fun `a CVT4K on a COEX controller loses ports 9 and 10 of each OPT group`() {
        val w = custom(8, 10).copy(processorType = ProcessorType.NOVA_MX40,
            mxConnection = MXSignalConnection.OPTICAL, mxCvtBox = MXCvtBox.CVT4K)
        // The MX40's 20 ports minus the 4 lost ones leave 16 usable ports, and each group's loss
        // raises a warning.
        assertEquals(setOf(9, 10, 19, 20), w.mxUnavailablePorts)
        assertEquals(16, w.usableProcessorPorts)
        assertEquals(2, w.mxWarnings.size)
        // Both OPT groups sit on one box; the second group's labels start at 11.
        assertEquals("A3", w.cvtPortLabel(3))
        assertEquals("A12", w.cvtPortLabel(12))
        // A lost port has no label.
        assertNull(w.cvtPortLabel(9))
        // On a CVT10 box the same port keeps the label "A3".
        assertEquals("A3", w.copy(mxCvtBox = MXCvtBox.CVT10, processorType = ProcessorType.NOVA_MX20).cvtPortLabel(3))
    }

    @Test
    fun `wired ports count the primaries on the base processors only`() {
        val coord = listOf(PanelCoord(0, 0, UUID.randomUUID()))
        fun a(proc: Int, sec: XDSection, port: Int) = SignalPortAssignment(XDPortID(proc, sec, port), coord)
        val wiring = SignalWiringData(listOf(a(0, XDSection.A, 1), a(0, XDSection.B, 1), a(0, XDSection.C, 1), a(1, XDSection.A, 2)))
        val w = graphite(4, 3).copy(signalWiring = wiring, processorRedundancy = true)
        // Processor redundancy doubles 1 processor to 2, so processor 1 is the backup and is left out;
        // A and C are the primaries, doubled for port redundancy.
        assertEquals(4.0, w.portsFromWiring)
        assertEquals(3, w.xdBoxesFromWiring)
        // Without processor redundancy, processor 1 is no longer a backup. Its A2 counts too: 3
        // primaries × 2 = 6.
        assertEquals(6.0, w.copy(processorRedundancy = false).portsFromWiring)
    }

    // ── Persistence ─────────────────────────────────────────────────────────

    @Test
    fun `a wall survives a JSON round trip with its enums, ids and nested specs`() {
        // Sets a non-default value for every enum and for the nested ids and specs, so any of them
        // that fails to encode shows up as an unequal wall.
        val wall = ScreenWall(
            name = "Main", widthPanels = 6, heightRows = 4, lastRowHalf = true, product = ProductType.CUSTOM,
            processorType = ProcessorType.MEGAPIXEL_HELIOS, processorGroupID = UUID.randomUUID(),
            frequency = Frequency.HZ50, bitDepth = BitDepth.BIT12, portFormula = PortFormula.MOST_EFFICIENT,
            heliosSwitchMode = HeliosSwitchMode.ONE_GBE, heliosRedundancyMode = HeliosRedundancyMode.DUAL_HELIOS,
            mxCvtBox = MXCvtBox.CVT4K, mxRedundancyMode = MXRedundancyMode.CUSTOM, mxCustomBackups = listOf(MXBackupPair(2, 1)),
            wiringRoutingMode = WiringRoutingMode.TL_ROW_MAJOR, powerWattFormula = PowerWattFormula.ADJUSTED,
            cornerTiles = setOf(CornerPosition.TL, CornerPosition.BR), customSpec = custom100,
            projectorSpec = ProjectorSpec(ProjectorResolution.UHD_4K, 100, 50), rigging = RiggingMethod.FLOOR,
            screenPowerStandard = PowerStandard.EU32, previzOrientation = PrevizOrientation.CEILING,
            processorSplitCols = listOf(3), legacyLayout = true,
            signalWiring = SignalWiringData(listOf(SignalPortAssignment(XDPortID(0, XDSection.C, 4), emptyList()))),
        )
        val json = Json.encodeToString(ScreenWall.serializer(), wall)
        // Data-class equality checks every field after the round trip.
        assertEquals(wall, Json.decodeFromString(ScreenWall.serializer(), json))
    }

    @Test
    fun `fields missing from stored data take the defaults`() {
        val id = "123e4567-e89b-12d3-a456-426614174000"
        // Only the id and widthPanels are present, so each other field must come from its default.
        val w = Json.decodeFromString(ScreenWall.serializer(), """{"id":"$id","widthPanels":3}""")
        assertEquals(UUID.fromString(id), w.id)
        assertEquals(3, w.widthPanels)
        assertEquals(0, w.heightRows)
        assertEquals(ProductType.GRAPHITE, w.product)
        assertEquals(ProcessorType.BROMPTON_SX40, w.processorType)
        // Both redundancies default to on.
        assertTrue(w.redundancy && w.cdRedundancy)
        assertEquals(1, w.canvasSplitRows)
        assertEquals(100.0, w.brightnessPercent)
        assertNull(w.signalWiring)
    }
}
