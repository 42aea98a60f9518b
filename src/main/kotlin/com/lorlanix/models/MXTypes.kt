package com.lorlanix.models

import kotlinx.serialization.Serializable

// ── Novastar COEX (MX) signal path ──────────────────────────────────────────

/** Receiving card in the panels. The A10S/A8S Pro packs in-between bit depths at 32 bpp. */
@Serializable
enum class MXReceivingCard { STANDARD, A10S_A8S_PRO }

/** Output mode of the controller; an MX40 in forty-port mode drives 40 ports instead of 20. */
@Serializable
enum class MXPortMode { TWENTY_PORT, FORTY_PORT }

/** How controller ports reach the panels: straight Ethernet, or over fiber through CVT boxes. */
@Serializable
enum class MXSignalConnection { DIRECT, OPTICAL }

/**
 * CVT fiber box. Each box takes [optsPerBox] OPT feeds and exposes [usablePortsPerOpt] Ethernet
 * ports per feed: the CVT10 has 10 ports on one OPT; the CVT4K has two OPT groups of 10 ports,
 * of which a COEX controller can use only 8 (ports 9/10 and 19/20 stay dark).
 */
@Serializable
enum class MXCvtBox(
    val optsPerBox: Int,
    val usablePortsPerOpt: Int,
    val watts: Double,
    val weightKg: Double
) {
    CVT10(1, 10, 18.0, 0.9),
    CVT4K(2, 8, 21.0, 1.4)
}

@Serializable
enum class MXFiberType { SINGLE_MODE }

/**
 * Backup ports of a COEX controller. SPLIT and SEQUENTIAL back up every primary port (SPLIT keeps
 * the primaries in the first half of the ports and the backups in the second); CUSTOM backs up
 * only the user-picked [MXBackupPair]s.
 */
@Serializable
enum class MXRedundancyMode { NONE, SPLIT, SEQUENTIAL, CUSTOM }

/** A user-picked backup port for a primary port; both are 1-based controller ports. */
@Serializable
data class MXBackupPair(
    val backupPort: Int,
    val primaryPort: Int
)

/** One CVT box: its 1-based number, the controller port ranges feeding it and its port slots. */
data class CvtBoxLayout(
    val number: Int,
    val procRanges: List<IntRange>,
    val slots: List<CvtPortSlot>
)

/** A labelled port on a CVT box and the controller port it carries, or null when unused. */
data class CvtPortSlot(
    val boxPortLabel: Int,
    val procPort: Int?
)
