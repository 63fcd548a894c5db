/*
 * Handles the form's save action. It rejects an empty spot name with a toast; otherwise it
 * launches saveLog on the given scope. The states themselves are passed rather than their values,
 * so saveLog reads whatever they hold when it runs.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnorex.fishing.data.FishCatchItem
import com.belnorex.fishing.data.SpotMarkerResponse
import com.belnorex.fishing.data.db.AppDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit, so an instance can be handed directly to a click handler.
 */
internal class SaveClick(private val context: Context, private val scope: CoroutineScope, private val spotName: MutableState<String>, private val db: AppDatabase, private val weatherSnapshot: String, private val onBack: () -> Unit, private val photoUris: MutableState<List<Uri>>, private val spotByNo: MutableState<SpotMarkerResponse?>, private val spotNoCity: MutableState<String>, private val spotNoDistrict: MutableState<String>, private val date: MutableState<String>, private val time: MutableState<String>, private val note: MutableState<String>, private val editCatches: MutableState<List<FishCatchItem>>) : () -> Unit {
    override fun invoke() {
        // Only an empty name is rejected; a name made only of spaces still goes on to save.
        if (spotName.value.isEmpty()) {
            Toast.makeText(context, "请选择钓点", Toast.LENGTH_SHORT).show()
            return
        }
        // The launch returns at once, so each invocation starts its own saveLog coroutine.
        scope.launch {
            saveLog(db, weatherSnapshot, context, onBack, photoUris, spotByNo, spotNoCity, spotNoDistrict, date, time, spotName, note, editCatches)
        }
    }

}
