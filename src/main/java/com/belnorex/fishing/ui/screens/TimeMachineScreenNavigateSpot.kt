/*
 * Returns a callback that passes the fish's name to onNavigateToSpot when it is run.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.FishInfoData

private fun NavigateSpot(onNavigateToSpot: (String) -> Unit, f: FishInfoData): () -> Unit = { onNavigateToSpot(f.name) }
