/*
 * Hides the feature guide and saves the feature_guide_shown flag. apply() writes in the
 * background, while the state change hides the guide at once.
 */
package com.belnorex.fishing.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class DismissFeatureGuideAction(
    private val prefs: SharedPreferences,
    private val showFeatureGuide: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        prefs.edit().putBoolean("feature_guide_shown", true).apply()
        showFeatureGuide.value = false
    }
}
