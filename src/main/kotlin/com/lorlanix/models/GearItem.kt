/*
 * Holds one gear line: a calculated quantity, a spare count, cases and a per-unit weight, with
 * derived totals. Two extra constructors map calculator-style and template-style arguments onto
 * the primary one, leaving id random, weight zero and no manual-addition link. The nested category
 * enum serializes to display names and maps free-text inventory categories onto its values.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantities, cases, weight, link and order are var so they can be adjusted after creation. The id
 * is random unless given, so two items built from the same arguments are unequal under the data
 * class equals.
 */
data class GearItem(
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val category: GearCategory,
    var calculated: Int,
    var spare: Int,
    var casesNeeded: Int = 0,
    val notes: String,
    var weightLbs: Double = 0.0,
    var manualAdditionID: UUID? = null,
    var insertionOrder: Int = 0
) {
    /** Item as the gear calculator's item() names it: calculatedQty, spareQty and cases. */
    constructor(name: String, category: GearCategory, calculatedQty: Int, spareQty: Int, cases: Int, notes: String) :
        this(name = name, category = category, calculated = calculatedQty, spare = spareQty, casesNeeded = cases, notes = notes)

    /** Item produced from a gear template: its name, base quantity, spares and notes. */
    constructor(templateName: String, category: GearCategory, baseQuantity: Int, spareQuantity: Int, userNotes: String) :
        this(name = templateName, category = category, calculated = baseQuantity, spare = spareQuantity, notes = userNotes)

    /**
     * Sum of calculated and spare, e.g. 4 calculated and 1 spare give 5.
     */
    val total: Int get() = calculated + spare
    /**
     * Zero or negative per-unit weight counts as unknown and yields 0.0; otherwise, 2.5 lb with a
     * total of 5 gives 12.5.
     */
    val totalWeightLbs: Double get() = if (weightLbs > 0) weightLbs * total else 0.0

    @Serializable
    enum class GearCategory(val rawValue: String) {
        @SerialName("Fixtures")
        FIXTURES("Fixtures"),
        @SerialName("Special Fixtures")
        SPECIAL_FIXTURES("Special Fixtures"),
        @SerialName("Rigging – Hanging")
        RIGGING_HANGING("Rigging – Hanging"),
        @SerialName("Rigging – Floor")
        RIGGING_FLOOR("Rigging – Floor"),
        @SerialName("Rigging Hardware")
        RIGGING_HARDWARE("Rigging Hardware"),
        @SerialName("Signal")
        SIGNAL("Signal"),
        @SerialName("Power")
        POWER("Power"),
        /**
         * The from function also accepts the bare word "control" for this value.
         */
        @SerialName("Control & Networking")
        CONTROL("Control & Networking"),
        @SerialName("Additions")
        ADDITIONS("Additions"),
        @SerialName("Accessories")
        ACCESSORIES("Accessories"),
        /**
         * Never returned by from, so it only arises when set directly or read from serialized
         * data.
         */
        @SerialName("In Inventory")
        INVENTORY_ONLY("In Inventory");

        companion object {
            /**
             * Matching ignores case and surrounding whitespace and accepts space, hyphen or en
             * dash forms of the rigging names, so " Rigging-Floor" maps to RIGGING_FLOOR. Any
             * unmatched text, including "Additions" and "In Inventory", falls back to ADDITIONS.
             */
            fun from(inventoryCategory: String): GearCategory {
                return when (inventoryCategory.trim().lowercase()) {
                    "fixtures" -> FIXTURES
                    "special fixtures" -> SPECIAL_FIXTURES
                    "rigging hanging", "rigging-hanging", "rigging – hanging" -> RIGGING_HANGING
                    "rigging floor", "rigging-floor", "rigging – floor" -> RIGGING_FLOOR
                    "rigging hardware", "rigging-hardware", "rigging – hardware" -> RIGGING_HARDWARE
                    "signal" -> SIGNAL
                    "power" -> POWER
                    "control & networking", "control" -> CONTROL
                    "accessories" -> ACCESSORIES
                    else -> ADDITIONS
                }
            }
        }
    }
}
