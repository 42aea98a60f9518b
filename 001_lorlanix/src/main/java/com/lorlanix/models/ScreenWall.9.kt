package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

// The serializer for these properties is generated from the @Serializable annotation.
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    val id: UUID,
    val name: String,
    val description: String,
    val columns: Int,
    val rows: Int,
    val isVisible: Boolean,
    val isLocked: Boolean,
    val productType: ProductType,
    val processorType: ProcessorType,
    @Serializable(with = UuidSerializer::class)
    val groupId: UUID?,
    @Serializable(with = UuidSerializer::class)
    val processorId: UUID?,
    @Serializable(with = UuidSerializer::class)
    val layerId: UUID?,
    val frequency: Frequency,
    val bitDepth: BitDepth,
    val portFormula: PortFormula,
    val heliosSwitchMode: HeliosSwitchMode,
    val heliosRedundancyMode: HeliosRedundancyMode,
    val signalRoutingMode: WiringRoutingMode,
    val powerRoutingMode: WiringRoutingMode,
    val powerWattFormula: PowerWattFormula,
    val showWiring: Boolean,
    val customPortOrder: List<Int>,
    val disabledTiles: Set<Int>,
    val selectedTiles: Set<Int>,
    val highlightedTiles: Set<Int>,
    val customProduct: CustomProduct?,
    val projectorSpec: ProjectorSpec?,
    val showLabels: Boolean,
    val showDimensions: Boolean,
    val weight: Double,
    val riggingMethod: RiggingMethod,
    val riggingPoints: Int,
    val mirrorHorizontal: Boolean,
    val mirrorVertical: Boolean,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val portCount: Int,
    val portLimit: Int?,
    val canvasX: Int,
    val canvasY: Int,
    val circuitLimit: Int?,
    val canvasRemapContentMode: CanvasRemapContentMode,
    val remapX: Int,
    val remapY: Int,
    val remapWidth: Int,
    val remapHeight: Int,
    val remapRotation: Int,
    val powerStandard: PowerStandard?,
    val voltage: Int?,
    val amperage: Int?,
    val signalStartIndex: Int,
    val powerStartIndex: Int,
    val signalWiringData: SignalWiringData?,
    val powerWiringData: PowerWiringData?,
    val positionX: Double,
    val positionY: Double,
    val positionZ: Double,
    val rotationX: Double,
    val rotationY: Double,
    val rotationZ: Double
)
