package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Serializable wall settings. When decoding, any field with a default may be left out of the input
 * and then takes that default. The fields without one (mxSignalConnection, the three
 * riggingPadding values, remapOffsetXPct, remapOffsetYPct, remapScalePct, widthModulesOverride,
 * heightModulesOverride, canvasOffsetMm) must be passed to the constructor and must be present
 * when decoding, or kotlinx.serialization throws. If id is missing from the input, a new random
 * UUID is made on every decode, so the same stored data comes back as a wall with a different
 * identity each time. UUID fields go through UuidSerializer because java.util.UUID has no built-in
 * serializer. Equality covers every property including id, so two walls with identical settings
 * but different ids are not equal.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String = "",
    val locationId: String = "",
    val widthMeters: Int = 0,
    val heightMeters: Int = 0,
    val isModuleBasedWidth: Boolean = true,
    val isModuleBasedHeight: Boolean = true,
    val productType: ProductType = ProductType.MC_X,
    val processorType: ProcessorType = ProcessorType.MX_40_PRO,
    @Serializable(with = UuidSerializer::class)
    val processorId: UUID? = null,
    @Serializable(with = UuidSerializer::class)
    val heliosControllerId: UUID? = null,
    val heliosPortCode: String = "",
    @Serializable(with = UuidSerializer::class)
    val canvasIngressProcessorId: UUID? = null,
    val canvasMode: Frequency = Frequency.F_60,
    val canvasBitDepth: BitDepth = BitDepth.BITS_10,
    val heliosPortFormula: PortFormula = PortFormula.FORMULA_A,
    val heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.DUAL_LINK,
    val heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.NONE,
    val mxReceivingCard: MXReceivingCard = MXReceivingCard.PRO1,
    val mxPortMode: MXPortMode = MXPortMode.ROUTING,
    val mxSignalConnection: MXSignalConnection,
    val mxCvtBox: MXCvtBox = MXCvtBox.CVT_211,
    val mxFiberType: MXFiberType = MXFiberType.SM,
    val mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    val mxActiveSignalTypes: List<MXSignalType> = emptyList(),
    val mxRoutingModeFirstType: WiringRoutingMode = WiringRoutingMode.NONE,
    val mxRoutingModeSecondType: WiringRoutingMode = WiringRoutingMode.NONE,
    val powerWattFormula: PowerWattFormula = PowerWattFormula.GENERIC_278,
    val powerPortFormula: PortFormula = PortFormula.FORMULA_A,
    val powerHot: Boolean = false,
    val powerUseCanvasX: Boolean = false,
    val powerDevices: List<PowerDevice> = emptyList(),
    val debugHeliosModules: Set<String> = emptySet(),
    val debugMxModules: Set<String> = emptySet(),
    val debugCvtModules: Set<String> = emptySet(),
    val syncLinkPort1Module: CustomProduct? = null,
    val syncLinkPort1Return: String? = null,
    val syncLinkPort2Module: CustomProduct? = null,
    val selectedProjector: ProjectorSpec? = null,
    val isSphere: Boolean = false,
    val isLedModeOnly: Boolean = false,
    val useHeightForPillars: Boolean = false,
    val rigFOV: Double = 180.0,
    val riggingMethod: RiggingMethod = RiggingMethod.UNKNOWN,
    val riggingOffsetMm: Int = 0,
    val riggingMirrorVertical: Boolean = true,
    val riggingMirrorHorizontal: Boolean = false,
    val riggingBrightnessBoost: Int = 0,
    val riggingPaddingTopMm: Int,
    val riggingPaddingBottomMm: Int,
    val riggingPaddingSideMm: Int,
    val riggingUsePbr: Boolean = false,
    val previzOrientation: PrevizOrientation = PrevizOrientation.VERTICAL_XZ,
    val previzFlipFacingAngle: Int = 0,
    val previzSnapStepDegrees: Int? = 5,
    val previzSubstituteItemIds: List<@Serializable(with = UuidSerializer::class) UUID>? = null,
    val previzFlightTransitionSec: Int = 5,
    val previzFlightRunSec: Int = 60,
    val previzFlightFarPlaneWorld: Int? = null,
    val remapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.IMAGE,
    val remapLetterboxPct: Int = 0,
    val remapBorderPct: Int = 5,
    val remapOffsetXPct: Int,
    val remapOffsetYPct: Int,
    val remapScalePct: Int,
    val powerStandard: PowerStandard? = null,
    val powerVoltage: Int? = null,
    val powerMaxCircuitLoadPercent: Int? = null,
    val widthModulesOverride: Int,
    val heightModulesOverride: Int,
    val wiringSignal: SignalWiringData? = null,
    val wiringPower: PowerWiringData? = null,
    val canvasOffsetMm: Double,
    // Override manuali cravatte signal (mm).
    // -1 = usa default procedurale (canvasOffsetMm).
    val wiringSignalXStartMm: Double = -1.0,
    val wiringSignalYTopMm: Double = -1.0,
    val wiringSignalXEndMm: Double = -1.0,
    val wiringSignalYBottomMm: Double = -1.0,
    // Override manuali cravatte power.
    val wiringPowerXStartMm: Double = -1.0,
    val wiringPowerYTopMm: Double = -1.0,
    val wiringPowerXEndMm: Double = -1.0,
    val wiringPowerYBottomMm: Double = -1.0,
)
