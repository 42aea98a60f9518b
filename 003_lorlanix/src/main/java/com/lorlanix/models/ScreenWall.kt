package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
class ScreenWall(

    var id: UUID = UUID.randomUUID(),
    var name: String = "Nouveau Mur",
    var groupName: String = "Groupe 1",
    var widthPanels: Int = 5,
    var heightRows: Int = 3,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.XR2_6,
    /** Famille de traitement (Total Id / Helios / MX). */
    var processorType: ProcessorType = ProcessorType.TOTAL_ID,

    // ── Id-specific ───────────────────────────────────────────────────────────
    var processorGroupID: UUID? = null,
    var subgroupID: UUID? = null,
    var subgroupName: String = "",
    var processorPoolID: UUID? = null,
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT22,

    // ── Helios-specific ───────────────────────────────────────────────────────
    var portFormula: PortFormula = PortFormula.OPTIMISEE,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.NONE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.PROCESSOR,

    // ── MX-specific ───────────────────────────────────────────────────────────
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.ONE_G_PR,
    var mxPortMode: MXPortMode = MXPortMode.ONE_PER_PORT,
    var mxConnection: MXSignalConnection = MXSignalConnection.UTP_CAT6,
    var mxCvtBox: MXCvtBox = MXCvtBox.CVT_16,
    var mxFiber: MXFiberType = MXFiberType.FIBER_16,
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    var mxCustomBackups: List<MXBackupPair> = emptyList(),

    /** Priorité de routage câbles signal. */
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.NATURAL_FIRST,

    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.NATURAL_FIRST,

    var powerWattFormula: PowerWattFormula = PowerWattFormula.OPTIMISEE,

    /** Formule de câbles power. */
    var powerPortFormula: PortFormula = PortFormula.OPTIMISEE,

    // ── Alimentation et options avancées ─────────────────────────────────────
    /** Câbles power en forme de Y.
     *  • false → câble simple 6 ports classique
     *  • true  → câble Y */
    var powerYCableEnabled: Boolean = false,
    // ── Options avancées : saisie globale ────────────────────────────────────
    /** Masque les 4 tuiles de coins. */
    var roundedCorners: Boolean = false,
    /** Identifiants des fixtures spéciales installées sur l'écran
     *  (valeurs de [com.lorlanix.models.SpecialFixtureType]). */
    var selectedSpecialFixtures: List<String> = emptyList(),
    /** Tuiles de coins spéciales modifiées individuellement via [WallOption.SPECIALS]. */
    var cornerTiles: Set<CornerPosition> = emptySet(),
    /** Tuiles "petits triangles via 2 XR2" spécifiques par panneau [WallOption.TRIANGLE]. */
    var triangleTiles: Set<TrianglePosition> = emptySet(),
    /** Gros triangles 2 cols × 3 rows par panneau [WallOption.BIG_TRIANGLE]. */
    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),

    // ── Produit sur mesure ───────────────────────────────────────────────────
    /** Non-null quand [product] == [ProductType.CUSTOM]. */
    var customSpec: CustomProduct? = null,
    /** Id du [CatalogProduct] choisi quand [product] n'est pas CUSTOM ; null sinon. */
    var catalogProductId: String? = null,
    // ── Produit sur mesure universel (bibliothèque) ──────────────────────────
    /** Non-null pour un produit sur mesure enregistré en bibliothèque : ses specs
     *  personnalisées prennent le pas sur le catalogue. */
    var catalogSpecOverride: CustomProduct? = null,
    /** Non-null quand [product] == [ProductType.PROJECTOR]. */
    var projectorSpec: ProjectorSpec? = null,

    // ── Paramètres généraux ───────────────────────────────────────────────────
    var redundancy: Boolean = false,

    /** Redondance propre à la liaison C&D, distincte de [redundancy]. */
    var cdRedundancy: Boolean = false,

    /** Redondance propre au rack PROCESSEURS, découplée de [redundancy]. */
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 100.0,
    var rigging: RiggingMethod = RiggingMethod.HOOKS,

    /** Index de la couleur de mur. */
    var colorIndex: Int = 0,

    // ── Créateur de murs liés par pliage ─────────────────────────────────────
    /** Vrai sur le MUR MIROIR : ses paramètres de câblage suivent ceux du mur producteur. */
    var groupMirrorMode: Boolean = false,
    /** Vrai si le groupe est « processeurs unifiés ». */
    var groupUnifiedMode: Boolean = false,
    /** Position dans le canvas de groupe (alignement de groupe). */
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,

    // ── Position producteur éditable ─────────────────────────────────────────
    /** Col/ligne panneau de la croix producteur. */
    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,
    /** False jusqu'à ce que la position soit calculée ou définie manuellement. */
    var producerPositionInitialized: Boolean = false,

    // ── Option orientation ────────────────────────────────────────────────────
    /** Rotation du mur en vue Previz. Modifiée individuellement via [WallOption.ORIENTATION]. */
    var previzOrientation: PrevizOrientation = PrevizOrientation.DEFAULT,

    /**
     * Offset vertical du mur dans son canvas de groupe (en rangées de canvas comptées depuis le haut).
     */
    var groupCanvasY: Int = 0,

    // ── Canvas : découpe et composition ──────────────────────────────────────
    /** Colonne de coupe canvas. null = pas de découpe. */
    var canvasSplitCol: Int? = null,
    /** Index de coupure processeur. null = défaut. */
    var processorSplitCols: List<Int>? = null,
    /** Décalage horizontal d'un canvas en mode découpe/étirement (en pixels). */
    var canvasSplitOffsetX: Int = 0,
    /** Décalage vertical d'un canvas en mode découpe/étirement (en pixels). */
    var canvasSplitOffsetY: Int = 0,
    /** Découpe hauteur en pixels. null = pas de découpe. */
    var groupSplitPx: Int? = null,
    /** Mode d'interaction sur le canvas remap. */
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PAN_AND_ZOOM,

    // ── Découpe par rangées et colonnes ──────────────────────────────────────
    var canvasSplitRows:     Int = 1,    // segmentation verticale (1 = pas de découpe)
    var canvasRowSpacingY:   Int = 0,    // écartement vertical entre rangées (px)
    var canvasSplitCols:     Int = 1,    // segmentation horizontale (1 = pas de découpe)
    var canvasColSpacingX:   Int = 0,    // écartement horizontal entre colonnes (px)

    var extraProcessors: Int = 0,
    var screenPowerStandard: PowerStandard? = null,

    // ── Surcharge manuelle du format canvas ──────────────────────────────────
    /** Remplace les dimensions canvas calculées. */
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,

    // ── Câblage métier (snapshot) ────────────────────────────────────────────
    /** Résultat du calcul ligne de signal. */
    var signalWiring: SignalWiringData? = null,

    /** Résultat du calcul ligne d'alimentation. */
    var powerWiring: PowerWiringData? = null,

    // ── Positions manuelles des widgets overlay ──────────────────────────────
    /** Offsets fractionnels appliqués à la position calculée du widget nom + prix. */
    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,

    // ── Position du logo ─────────────────────────────────────────────────────
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,

    // ── Position de la barre SMPTE ───────────────────────────────────────────
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0,
    // ── Échelles des widgets ─────────────────────────────────────────────────
    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double = 1.0,

)
