package com.belnorex.fishing.ui.screens

/** Callback that does nothing. */
public object ProfileScreenDeleteAccountNoOp : () -> Unit {
    /**
     * The body is empty, so invoking this callback never changes any state.
     */
    override fun invoke() {
    }
}
