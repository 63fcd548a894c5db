/*
 * Maps an index to its item's content type using the given function.
 */
package com.belnorex.fishing.ui.screens

internal class MyUploadsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
