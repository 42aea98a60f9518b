package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlin.math.ceil

/**
 * Every constructor parameter has a default, so a field absent from serialized data takes that
 * default when decoding.
 */
@Serializable
class ScreenWall(
    private var id: UUID = UUID.randomUUID(),
    private var name: String = "",
    private var groupName: String = "",
    private var widthPanels: Int = 0,
    private var heightRows: Int = 0,
    private var firstRowHalf: Boolean = false,
    private var lastRowHalf: Boolean = false,
    private var product: ProductType = ProductType.GRAPHITE,
    private var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    private var processorGroupID: UUID? = null,
    private var subgroupID: UUID? = null,
    private var subgroupName: String = "",
    private var processorPoolID: UUID? = null,
    private var frequency: Frequency = Frequency.HZ60,
    private var bitDepth: BitDepth = BitDepth.BIT10,
    private var portFormula: PortFormula = PortFormula.SIMPLEST,
    private var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    private var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,
    private var mxReceivingCard: MXReceivingCard = MXReceivingCard.STANDARD,
    private var mxPortMode: MXPortMode = MXPortMode.TWENTY_PORT,
    private var mxConnection: MXSignalConnection = MXSignalConnection.DIRECT,
    private var mxCvtBox: MXCvtBox = MXCvtBox.CVT10,
    private var mxFiber: MXFiberType = MXFiberType.SINGLE_MODE,
    private var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    private var mxCustomBackups: List<MXBackupPair> = emptyList(),
    private var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BL_COL_MAJOR,
    private var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TL_COL_MAJOR,
    private var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,
    private var powerPortFormula: PortFormula = PortFormula.SIMPLEST,
    private var powerYCableEnabled: Boolean = false,
    private var roundedCorners: Boolean = false,
    private var selectedSpecialFixtures: List<String> = emptyList(),
    private var cornerTiles: Set<CornerPosition> = emptySet(),
    private var triangleTiles: Set<TrianglePosition> = emptySet(),
    private var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    private var customSpec: CustomProduct? = null,
    private var catalogProductId: String? = null,
    private var catalogSpecOverride: CustomProduct? = null,
    private var projectorSpec: ProjectorSpec? = null,
    private var redundancy: Boolean = true,
    private var cdRedundancy: Boolean = true,
    private var processorRedundancy: Boolean = false,
    private var brightnessPercent: Double = 100.0,
    private var rigging: RiggingMethod = RiggingMethod.HANGING,
    private var colorIndex: Int = 0,
    private var groupMirrorMode: Boolean = false,
    private var groupUnifiedMode: Boolean = false,
    private var groupPanelCol: Int = 0,
    private var groupPanelRow: Int = 0,
    private var producerPanelCol: Int = 0,
    private var producerPanelRow: Int = 0,
    private var producerPositionInitialized: Boolean = false,
    private var previzOrientation: PrevizOrientation = PrevizOrientation.UPRIGHT,
    private var groupCanvasY: Int = 0,
    private var canvasSplitCol: Int? = null,
    private var processorSplitCols: List<Int>? = null,
    private var canvasSplitOffsetX: Int = 0,
    private var canvasSplitOffsetY: Int = 0,
    private var groupSplitPx: Int? = null,
    private var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,
    private var canvasSplitRows: Int = 1,
    private var canvasRowSpacingY: Int = 0,
    private var canvasSplitCols: Int = 1,
    private var canvasColSpacingX: Int = 0,
    private var extraProcessors: Int = 0,
    private var screenPowerStandard: PowerStandard? = null,
    private var manualCanvasWidth: Int? = null,
    private var manualCanvasHeight: Int? = null,
    private var manualCanvasOffsetX: Int = 0,
    private var manualCanvasOffsetY: Int = 0,
    private var signalWiring: SignalWiringData? = null,
    private var powerWiring: PowerWiringData? = null,
    private var pillOffsetFX: Double = 0.0,
    private var pillOffsetFY: Double = 0.0,
    private var logoOffsetFX: Double = 0.0,
    private var logoOffsetFY: Double = 0.0,
    private var smpteOffsetFX: Double = 0.0,
    private var smpteOffsetFY: Double = 0.0,
    private var pillScale: Double = 1.0,
    private var logoScale: Double = 1.0,
    private var smpteScale: Double = 1.0,
) {
    // Splits the ports evenly across processors; each processor's share needs
    // its boxes twice (mirrored).
    private fun mirroredAllBoxes(procCount: Int, base: Int, portsPerBox: Int): Int {
        var total = 0
        // With procCount zero or negative the loop never runs and the result is 0.
        for (i in 0 until procCount) {
            // Integer floor split: share i is floor((i+1)*base/procCount) minus
            // floor(i*base/procCount), so the shares differ by at most one and sum back to exactly
            // base. Example: base 10 over 3 processors gives 3, 3, 4. The product (i+1)*base must
            // fit in an Int.
            val procPorts = ((i + 1) * base / procCount) - (i * base / procCount)
            // Boxes are rounded up per processor, not for the total, so the count can exceed twice
            // ceil(base/portsPerBox). Example: base 8, 3 processors, 4 ports per box gives shares
            // 2, 3, 3, so 1+1+1 boxes, doubled to 6, against 4 for the undivided total. A share of
            // zero, which happens when base is smaller than procCount, adds no boxes.
            if (procPorts > 0) total += ceil(procPorts.toDouble() / portsPerBox).toInt() * 2
        }
        return total
    }
    
}
