package com.belnorex.fishing.ui.screens

/** Callback that does nothing. */
public object ProfileScreenOpenSettingsNoOp : () -> Unit {
    /**
     * Single shared instance; every call just returns Unit with no side effects.
     */
    override fun invoke() {
    }
}
