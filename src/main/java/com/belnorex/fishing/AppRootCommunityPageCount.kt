/*
 * Stateless function object whose result is always the constant 4, with no inputs.
 */
package com.belnorex.fishing

/** 社区分页器的页数。 */
internal object AppRootCommunityPageCount : () -> Int {
    override fun invoke(): Int = 4
}
