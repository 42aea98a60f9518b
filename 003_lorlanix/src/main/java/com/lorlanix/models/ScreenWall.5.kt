package com.lorlanix.models

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.Serializable
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

// MARK: - Main Screen Wall Model

@Serializable
@StabilityInferred(parameters = 0)
class ScreenWall {

    // Product spec
    lateinit var product: ProductType
    lateinit var processorType: ProcessorType
    lateinit var frequency: Frequency
    lateinit var bitDepth: BitDepth
    lateinit var portFormula: PortFormula

    // NovaStar MX signal path
    lateinit var mxReceivingCard: MXReceivingCard
    lateinit var mxPortMode: MXPortMode
    lateinit var mxConnection: MXSignalConnection
    lateinit var mxCvtBox: MXCvtBox

    // Redundancy mode used by COEX processors and the CVT section placement.
    lateinit var mxRedundancyMode: MXRedundancyMode

    // User-picked backup→primary pairs (Custom mode).
    lateinit var mxCustomBackups: MutableList<MXBackupPair>

    private var redundancy = false
    private var cdRedundancy = false
    private var processorRedundancy = false


    // MARK: - Computed

    private val mxMaxPixelsPerPort: Int
        // 950 MHz limit / (bits-per-pixel × refresh).
        get() {
            // Bits per pixel: 8-bit or lower uses 24, 12-bit or higher uses 48, and in-between
            // depths use 32 only on the A10S/A8S Pro card, otherwise 48. At 24 bits and 60 Hz the
            // limit is 950,000,000 / 1440 = 659,722 pixels, so frequency.hz must be non-zero.
            val bitsPerPixel = if (bitDepth.bits <= 8) 24
                               else if (bitDepth.bits >= 12) 48
                               else if (mxReceivingCard == MXReceivingCard.A10S_A8S_PRO) 32
                               else 48
            return 950_000_000 / (bitsPerPixel * frequency.hz)
        }

    /**
     * Width of one panel for SIGNAL-capacity math (panels-per-port).
     * COEX controllers count every tile as at least 128 pixels wide.
     */
    val signalTileWidthPx: Int
        get() = if (processorType.isCoex) maxOf(128, pixelsWide) else pixelsWide

    /**
     * Panels that fit in a single port's pixel capacity. Graphite rounds down
     * to the nearest half panel, everything else to a whole panel.
     */
    val maxPanelsPerPort: Double
        get() {
            val raw = maxPixelsPerPort.toDouble() / (signalTileWidthPx * pixelsTall).toDouble()
            // Graphite keeps half panels: a raw value of 7.8 gives 7.5, while other products give
            // 7.0.
            return if (product == ProductType.GRAPHITE) floor(raw * 2.0) / 2.0 else floor(raw)
        }

    // MARK: - COEX derived

    /**
     * Effective output port count for the currently-selected processor.
     * Nova MX40 in forty-port mode reports 40; everything else uses its
     * `portsPerUnit` constant.
     */
    val effectiveProcessorPorts: Int
        get() = if (processorType == ProcessorType.NOVA_MX40 && mxPortMode == MXPortMode.FORTY_PORT) 40
                else processorType.portsPerUnit

    // Custom pairs whose backup and primary ports both lie within the
    // current processor port count.
    fun getValidCustomBackups(): List<MXBackupPair> {
        val portCount = effectiveProcessorPorts
        // Out-of-range pairs are only skipped here and stay in mxCustomBackups.
        return mxCustomBackups.filter {
            it.backupPort in 1..portCount && it.primaryPort in 1..portCount
        }
    }

    // MARK: - CVT / OPT mapping

    val mxUsesCvt: Boolean
        get() = processorType.supportsCvt && mxConnection == MXSignalConnection.OPTICAL

    /** Controller ports carried on each OPT feed: MCTRL4K 8, MX20/KU20 6,
     *  COEX 10, otherwise 0 (no OPT feeds). */
    val procPortsPerOpt: Int
        get() = when {
            processorType == ProcessorType.NOVA_MCTRL4K -> 8
            processorType == ProcessorType.NOVA_MX20 ||
            processorType == ProcessorType.NOVA_KU20 -> 6
            processorType.isCoex -> 10
            else -> 0
        }

    /** Number of OPT feeds needed to carry all controller ports. */
    val procOptFeeds: Int
        get() {
            val perOpt = procPortsPerOpt
            // Processors without OPT feeds report 0. Otherwise 20 ports at 6 per OPT need 4 feeds.
            return if (perOpt <= 0) 0
                   else ceil(effectiveProcessorPorts.toDouble() / perOpt).toInt()
        }

    /** CVT box variants whose OPT count doesn't exceed the available feeds. */
    fun getAvailableCvtBoxes(): List<MXCvtBox> =
        MXCvtBox.entries.filter { it.optsPerBox <= maxOf(procOptFeeds, 1) }

    /** Panel-carrying ports per OPT, limited by the selected CVT box. */
    val cvtUsablePortsPerOpt: Int
        get() = minOf(procPortsPerOpt, mxCvtBox.usablePortsPerOpt)

    /** Ports needed, split as evenly as possible across the processors;
     *  processors with no ports are dropped. */
    private val cvtPortsPerProcessor: List<Int>
        get() {
            val ports = portsNeeded ?: return emptyList()
            if (ports <= 0.0) return emptyList()
            val total = ceil(ports).toInt()
            // A null or zero processor count is treated as one processor.
            val feeds = max(baseProcessorCount ?: 1, 1)
            val base = total / feeds
            val rem = total % feeds
            // The first `rem` processors take one extra port, so 23 ports on 3 processors give [8,
            // 8, 7]. Zero entries are dropped, so 2 ports on 3 processors give [1, 1].
            return (0 until feeds).map { proc -> base + if (proc < rem) 1 else 0 }
                .filter { it > 0 }
        }

    /** OPT feeds needed for a processor's ports, clamped to 1..procOptFeeds. */
    private fun cvtFeedsForPorts(ports: Int): Int {
        val usable = max(cvtUsablePortsPerOpt, 1)
        // Every processor needs at least one feed, and no processor can use more feeds than it has
        // OPT outputs. With 8 usable ports, 20 ports need 3 feeds, or 2 if procOptFeeds is 2.
        return ceil(ports.toDouble() / usable.toDouble()).toInt().coerceIn(1, max(procOptFeeds, 1))
    }

    val cvtFiberRunsNeeded: Int
        get() = if (!mxUsesCvt) 0 else cvtPortsPerProcessor.sumOf { cvtFeedsForPorts(it) }

    val cvtBoxesNeeded: Int
        get() = if (!mxUsesCvt) 0
                else cvtPortsPerProcessor.sumOf {
                    // Boxes are rounded up per processor, so one box never serves two processors.
                    // With 3 feeds and 2 OPTs per box this gives 2 boxes.
                    ceil(cvtFeedsForPorts(it) / max(mxCvtBox.optsPerBox, 1).toDouble()).toInt()
                }

    val cvtBoxWatts: Double
        get() = cvtBoxesNeeded * mxCvtBox.watts

    /**
     * 2.2046 converts kilograms to pounds.
     */
    val cvtBoxWeightLbs: Double
        get() = cvtBoxesNeeded * mxCvtBox.weightKg * 2.2046

    /** 1-based controller port numbers the CVT box can't carry: within each
     *  OPT group, the positions beyond the box's usable ports per OPT. */
    val mxUnavailablePorts: Set<Int>
        get() {
            if (!mxUsesCvt) return emptySet()
            val per = procPortsPerOpt
            val usable = mxCvtBox.usablePortsPerOpt
            if (per <= 0 || per <= usable) return emptySet()
            // Only the tail of each OPT group is lost. With 10 ports per OPT, 8 usable and 20
            // ports, the unavailable ports are 9, 10, 19 and 20.
            return (1..effectiveProcessorPorts).filter { ((it - 1) % per) + 1 > usable }.toSet()
        }

    /** Controller ports that can actually drive a panel. */
    val usableProcessorPorts: Int
        get() = max(effectiveProcessorPorts - mxUnavailablePorts.size, 1)

    /** Controller port numbers (1-based, in order) that can carry panels. */
    val availableProcessorPortNumbers: List<Int>
        get() = (1..effectiveProcessorPorts).filter { it !in mxUnavailablePorts }

    // MARK: - CVT layout

    /** Boxes in order, each with the controller port ranges feeding it and
     *  its labelled port slots; slots beyond the mappable ports stay empty. */
    fun cvtBoxLayout(): List<CvtBoxLayout> {
        if (!mxUsesCvt) return emptyList()
        val per = procPortsPerOpt
        if (per <= 0) return emptyList()
        val count = effectiveProcessorPorts
        val optsNeeded = kotlin.math.ceil(count.toDouble() / per.toDouble()).toInt()
        val box = mxCvtBox
        // Each OPT section of a box reserves the larger of the box's usable
        // ports and the processor's ports per OPT as labels.
        val labelsPerOpt = maxOf(box.usablePortsPerOpt, per)
        val layout = mutableListOf<CvtBoxLayout>()
        var number = 1
        var opt = 0
        while (opt < optsNeeded) {
            val slots = mutableListOf<CvtPortSlot>()
            val ranges = mutableListOf<IntRange>()
            val cards = box.optsPerBox
            for (card in 0 until cards) {
                val procOpt = opt + card
                if (procOpt >= optsNeeded) break
                val first = procOpt * per
                // The last OPT may be partial when the port count isn't a multiple of `per`.
                val portsThisOpt = minOf(per, count - first)
                val mappable = minOf(box.usablePortsPerOpt, portsThisOpt)
                ranges.add((first + 1)..(first + mappable))
                for (p in 1..labelsPerOpt) {
                    // Labels run on across the cards of one box. With 10 labels per OPT, the
                    // second card's slots start at 11.
                    val boxSlot = card * labelsPerOpt + p
                    slots.add(
                        CvtPortSlot(boxSlot,
                            if (p <= mappable) first + p else null)
                    )
                }
            }
            layout.add(CvtBoxLayout(number, ranges, slots))
            number++
            opt += box.optsPerBox
        }
        return layout
    }

    /** XD section letter for each box. In split mode, boxes starting in the
     *  first half of the ports take A|C|E|G, the rest B|D|F|H; otherwise
     *  letters are assigned in order. */
    fun cvtBoxSections(): List<XDSection> {
        val boxes = cvtBoxLayout()
        if (boxes.isEmpty()) return emptyList()
        val letters = XDSection.entries
        if (mxRedundancyMode == MXRedundancyMode.SPLIT) {
            // This uses integer division, so with an odd port count the middle port counts as
            // backup.
            val half = effectiveProcessorPorts / 2
            val primaries = listOf(XDSection.A, XDSection.C, XDSection.E, XDSection.G)
            val backups = listOf(XDSection.B, XDSection.D, XDSection.F, XDSection.H)
            var pi = 0; var bi = 0
            return boxes.map { box ->
                val startPort = box.procRanges.firstOrNull()?.first ?: 1
                // A fifth primary or backup box reuses G or H, because the index stops at the last
                // letter.
                if (startPort <= half) primaries[pi++.coerceAtMost(primaries.size - 1)]
                else backups[bi++.coerceAtMost(backups.size - 1)]
            }
        }
        // Boxes beyond the number of XD sections all reuse the last letter.
        return boxes.indices.map { letters[it.coerceAtMost(letters.size - 1)] }
    }

    /** Where a controller port plugs in on the CVT box: the XD section
     *  letter and the box port label. Null when the processor doesn't use a
     *  CVT box or the port isn't mapped.
     */
    fun cvtPortSlot(controllerPort: Int): Pair<XDSection, Int>? {
        if (!mxUsesCvt) return null
        val sections = cvtBoxSections()
        for ((i, box) in cvtBoxLayout().withIndex()) {
            val slot = box.slots.firstOrNull { it.procPort == controllerPort }
            // If there are fewer sections than boxes, the box falls back to section A.
            if (slot != null) return (sections.getOrElse(i) { XDSection.A }) to slot.boxPortLabel
        }
        return null
    }

    /** Display form of the same box slot, e.g. "A3". Null when
     *  [cvtPortSlot] is null. */
    fun cvtPortLabel(controllerPort: Int): String? {
        val (section, port) = cvtPortSlot(controllerPort) ?: return null
        return "${section.rawValue}$port"
    }

    /** Runtime eligibility notes for the current MX selection. */
    val mxWarnings: List<String>
        get() {
            val warnings = mutableListOf<String>()

            if (mxUsesCvt && mxCvtBox == MXCvtBox.CVT4K && processorType.isCoex) {
                warnings.add("CVT4K requires firmware V1.0.6 or later to work with COEX controllers.")
                if (mxUnavailablePorts.isNotEmpty()) {
                    // The 9/10 and 19/20 wording assumes 10 ports per OPT and 8 usable ports.
                    warnings.add("CVT4K with COEX exposes only 8 ports per OPT — ports 9/10 (and 19/20) are unavailable.")
                }
            }

            return warnings
        }

    val basePrimaryPorts: Int?
        get() {
            // Empty and projector walls have no port count, so portsNeeded and the CVT totals
            // based on it are empty too.
            if (isEmpty || isProjector) return null
            val cols = canvasWidthPanels
            val stats = canvasLogicalRowStats
            val isHeliosFamily = processorType == ProcessorType.MEGAPIXEL_HELIOS

            if (isHeliosFamily) {
                val tileArea = pixelsWide * pixelsTall
                // Half rows count as full tile area here.
                val bandRows = stats.fullRows + stats.halfRowCount
                val columnPixels = bandRows * tileArea
                val stackedCapacity = maxPixelsPerPort / maxOf(1, tileArea)
                // If a whole column fits in one port, whole columns are packed per port. Otherwise
                // each column is split over ports that take half the stacked-tile capacity each.
                return if (columnPixels <= maxPixelsPerPort) {
                    val colsPerPort = maxOf(1, maxPixelsPerPort / maxOf(1, columnPixels))
                    maxOf(ceil(cols.toDouble() / colsPerPort).toInt(), 1)
                } else {
                    val stackedRowsPerPort = max(1, stackedCapacity / 2)
                    maxOf(cols * ceil(bandRows.toDouble() / stackedRowsPerPort).toInt(), 1)
                }
            }

            // Port capacity uses the signal tile width (widened for COEX).
            val tileWidth = signalTileWidthPx
            return when (portFormula) {
                PortFormula.SIMPLEST -> {
                    // SIMPLEST never splits a column across ports, so it rounds up whole columns
                    // per port.
                    val pixelsPerColumn = tileWidth * stats.pixelHeight
                    val colsPerPort = maxOf(1, maxPixelsPerPort / maxOf(1, pixelsPerColumn))
                    maxOf(ceil(cols.toDouble() / colsPerPort).toInt(), 1)
                }
                PortFormula.MOST_EFFICIENT -> {
                    val pixelsPerFullCol = tileWidth * pixelsTall
                    // MOST_EFFICIENT counts half rows at half the tile height, rounded down, and
                    // packs all pixels freely.
                    val pixelsPerHalf = tileWidth * (pixelsTall / 2)
                    val totalPixels = cols * (
                        stats.fullRows * pixelsPerFullCol +
                        stats.halfRowCount * pixelsPerHalf
                    )
                    // Every wall that isn't empty needs at least one port.
                    maxOf(ceil(totalPixels.toDouble() / maxPixelsPerPort).toInt(), 1)
                }
            }
        }

    val portsNeeded: Double?
        get() {
            if (isEmpty || isProjector) return null
            val basePorts = basePrimaryPorts ?: return null

            // Megapixel Helios doubles its ports for either redundancy option.
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                // Either redundancy flag doubles Helios ports, and both together still only double
                // them.
                val hasDualFiber = redundancy || processorRedundancy
                return basePorts.toDouble() * (if (hasDualFiber) 2.0 else 1.0)
            }

            return if (processorType.isCoex) {
                when (mxRedundancyMode) {
                    MXRedundancyMode.NONE -> basePorts.toDouble()
                    // Split and sequential backups each mirror the primaries.
                    MXRedundancyMode.SPLIT,
                    MXRedundancyMode.SEQUENTIAL -> basePorts.toDouble() * 2.0
                    // Custom: one backup per valid pair, at most one per primary.
                    MXRedundancyMode.CUSTOM -> basePorts.toDouble() + minOf(basePorts, getValidCustomBackups().size).toDouble()
                }
            } else if (processorType.usesXDBoxes) {
                if (redundancy && cdRedundancy) basePorts.toDouble() * 2.0
                else if (redundancy && !cdRedundancy) {
                    // Main redundancy alone adds at most 10 backup ports, so 26 primaries give 36.
                    val total = basePorts + minOf(basePorts, 10)
                    total.toDouble()
                } else if (!redundancy && cdRedundancy) {
                    // CD redundancy alone adds one port for each primary past the 20th, so 26
                    // primaries give 32; both flags together double them to 52.
                    val prim80 = max(basePorts - 20, 0)
                    val total = basePorts + prim80
                    total.toDouble()
                } else basePorts.toDouble()
            } else {
                if (redundancy) basePorts.toDouble() * 2.0 else basePorts.toDouble()
            }
        }

}
