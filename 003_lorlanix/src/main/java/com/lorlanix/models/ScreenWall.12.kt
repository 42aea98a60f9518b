package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * java.util.UUID has no built-in kotlinx.serialization serializer, so every UUID field names
 * UuidSerializer. Fields with defaults may be missing from encoded input and then take those
 * defaults; the two column lists get WallConfig.PIXEL_COLUMNS entries, all -1 or all true.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    val id: UUID,
    val name: String,
    val canvasId: String,
    val wallColumns: Int,
    val wallRows: Int,
    val moduleOverridden: Boolean,
    val configOverridden: Boolean,
    val module: CanvasModuleData,
    val wallConfig: WallConfigData,
    @Serializable(with = UuidSerializer::class)
    val wiringDestinationCanvasId: UUID?,
    @Serializable(with = UuidSerializer::class)
    val wiringDestinationWallId: UUID?,
    val materialAssetName: String,
    @Serializable(with = UuidSerializer::class)
    val materialAssetId: UUID?,
    val modulesAcross: Int,
    val modulesDown: Int,
    val moduleJumperConfigsAcross: List<JumperConfig> = emptyList(),
    val moduleJumperConfigsDown: List<JumperConfig> = emptyList(),
    val utilityLowerRows: ScreenColumnOutputData = ScreenColumnOutputData(),
    val utilityUpperRows: ScreenColumnOutputData = ScreenColumnOutputData(),
    val columnPowerBreakerAssignments: List<Int> = List(WallConfig.PIXEL_COLUMNS) { -1 },
    val columnSmartPowerEnabled: List<Boolean> = List(WallConfig.PIXEL_COLUMNS) { true },
    val intermediateCableMlfEnabled: Boolean = false,
    val intermediateCableMlfFt: Double = 0.2,
    val intermediateCableVoltageDropEnabled: Boolean = false,
    val intermediateCableLengthFt: Double = 6.0,
    val intermediateCableSpec: CableSpec = CableSpec.LINER_CATALOG.first(),
    val lastModuleSeam: Boolean = false,
    val customProduct: CustomProduct? = null,
    val unitSequenceIndex: Int = 0,
    val projectorSpec: ProjectorSpec? = null,
    val rawModuleFullRows: Int = -1,
    val rawModuleHalfRowCount: Int = 0,
    val showFrom: ShowFrom = ShowFrom()
) {

    // This type is not marked @Serializable and no ScreenWall property holds it, so it never
    // appears in a wall's encoded form.
    data class CanvasLogicalRowStats(
        val fullRows: Int,
        val halfRowCount: Int,
        val pixelHeight: Int
    )
}
