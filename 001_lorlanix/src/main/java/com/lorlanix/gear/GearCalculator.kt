package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProductType
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall

/**
 * walls and groups are read as given; an empty list makes every filter return an empty list.
 */
class GearCalculator(
    val walls: List<ScreenWall>,
    val groups: List<ProcessorGroup>
) {
    /**
     * Fixed count of back truss units on hand, and not derived from the walls or groups given to
     * the constructor.
     */
    private val backTrussInventory = 12

    // ── Wall filters by product ──
    private fun getGp() = walls.filter { it.product == ProductType.GRAPHITE }
    private fun getGpH() = walls.filter { it.product == ProductType.GRAPHITE_HALF }
    private fun getGpC() = walls.filter { it.product == ProductType.GP_CORNER }
    private fun getBo() = walls.filter { it.product == ProductType.BLACK_ONYX }
    private fun getBo2() = walls.filter { it.product == ProductType.ROE_BO2 }
    /**
     * Both BLACK_ONYX and ROE_BO2 walls count as one pool here, so the hanging and floor splits
     * below treat the two products alike.
     */
    private fun getBoAll() = getBo() + getBo2()
    private fun getCb() = walls.filter { it.product == ProductType.CARBON3 }
    private fun getAb() = walls.filter { it.product == ProductType.ABSEN_PL25 }
    private fun getDm39() = walls.filter { it.product == ProductType.ROE_DIAMOND39 }
    private fun getDm26() = walls.filter { it.product == ProductType.ROE_DIAMOND26 }
    private fun getBp3() = walls.filter { it.product == ProductType.ROE_BLACK_PEARL3 }
    private fun getBp2() = walls.filter { it.product == ProductType.ROE_BLACK_PEARL2_V2 }
    private fun getCb5() = walls.filter { it.product == ProductType.ROE_CARBON5 }
    private fun getCb8() = walls.filter { it.product == ProductType.ROE_CARBON8 }

    // ── Wall filters by rigging ──
    private fun getGpHanging() = getGp().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpFloor() = getGp().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getGpHFloor() = getGpH().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getGpHHanging() = getGpH().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpCHanging() = getGpC().filter { it.rigging == RiggingMethod.HANGING }
    private fun getGpCFloor() = getGpC().filter { it.rigging == RiggingMethod.FLOOR }
    /**
     * Built from getBoAll, so this includes ROE_BO2 walls as well as BLACK_ONYX.
     */
    private fun getBoHanging() = getBoAll().filter { it.rigging == RiggingMethod.HANGING }
    private fun getBoFloor() = getBoAll().filter { it.rigging == RiggingMethod.FLOOR }
    private fun getCbHanging() = getCb().filter { it.rigging == RiggingMethod.HANGING }
    private fun getCbFloor() = getCb().filter { it.rigging == RiggingMethod.FLOOR }

    /**
     * Builds a GearItem with calc as calculatedQty and spare as spareQty, passing each in as is.
     */
    private fun item(
        name: String, cat: GearItem.GearCategory, calc: Int,
        spare: Int, cases: Int, notes: String
    ) = GearItem(name = name, category = cat, calculatedQty = calc,
        spareQty = spare, cases = cases, notes = notes)
}
