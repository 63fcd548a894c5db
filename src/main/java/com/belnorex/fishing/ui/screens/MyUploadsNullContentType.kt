/*
 * Gives every item a null content type, whatever the item is.
 */
package com.belnorex.fishing.ui.screens

internal object MyUploadsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
