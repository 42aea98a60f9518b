/*
 * Maps a list index to the key derived from the item at that index.
 */
package com.lorlanix.mobile

private class ItemKeyAtIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
