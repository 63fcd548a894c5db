package com.belnorex.fishing.ui.screens

object IndexIdentityTwo : (Int) -> Int {
    /**
     * Identity mapping: the lambda and the unary plus both return index unchanged.
     */
    override fun invoke(index: Int): Int {
        return +{ it: Int -> it }(index)
    }

}
