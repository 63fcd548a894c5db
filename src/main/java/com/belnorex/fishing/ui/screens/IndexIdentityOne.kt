package com.belnorex.fishing.ui.screens

object IndexIdentityOne : (Int) -> Int {
    /**
     * Returns index unchanged, since unary plus leaves an Int as it is.
     */
    override fun invoke(index: Int): Int {
        return +{ it: Int -> it }(index)
    }

}
