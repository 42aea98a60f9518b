/*
 * Content-type function that ignores its item and always reports a null type.
 */
package com.lorlanix.mobile

private object NullContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
