/*
 * Maps a list index to a key built from both the index and its item.
 */
package com.lorlanix.mobile

private class IndexedItemKeyAt(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
