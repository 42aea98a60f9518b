package com.lorlanix.mobile

private class NullItemKey(private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Read only so an out-of-range index still throws.
        items[index]
        // Indexed items carry no content type.
        return null
    }
}
