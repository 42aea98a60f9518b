/*
 * Locates one XD port by processor index, section and port number, and builds two text labels from
 * the section and port.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Identifies one XD port on a processor.
 */
@Serializable
data class XDPortID(
    var processorIndex: Int,
    var xdSection: XDSection,
    var portNumber: Int
) {
    val displayLabel: String get() = "XD ${xdSection.rawValue} · P$portNumber"
    /**
     * Neither label includes processorIndex, so the same section and port on different processors
     * produce identical labels.
     */
    val shortLabel: String get() = "${xdSection.rawValue}$portNumber"
}
