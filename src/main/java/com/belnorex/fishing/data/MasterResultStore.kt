/*
 * Mutable process-wide singleton that shares the selected fish, the method and the advice.
 */
package com.belnorex.fishing.data

object MasterResultStore {
    var selectedFish: String = ""
    var selectedMethod: String = ""
    /**
     * Null until advice is assigned.
     */
    var advice: MasterAdvice? = null
}
