package com.belnorex.fishing.ui.screens

/** Callback that does nothing. */
public object ProfileScreenNoOp1 : () -> Unit {
    /**
     * The body is empty, so invoking this callback never changes any state.
     */
    override fun invoke() {
    }
}
