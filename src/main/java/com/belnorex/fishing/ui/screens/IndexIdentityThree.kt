package com.belnorex.fishing.ui.screens

object IndexIdentityThree : (Int) -> Int {
    /**
     * Returns its argument as is, with no offset applied to the index.
     */
    override fun invoke(index: Int): Int {
        return +{ it: Int -> it }(index)
    }

}
