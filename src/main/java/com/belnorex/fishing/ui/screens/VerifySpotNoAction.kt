/*
 * Checks a typed spot number over the network: the input is normalized and format-checked, then a
 * coroutine fetches the spot, stores it, fills city and district by reverse geocoding and closes
 * the picker.
 */
package com.belnorex.fishing.ui.screens

import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

/** "确定"：联网校验编号，校验成功后通过 regeo 补全市/区 */
internal class VerifySpotNoAction(
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val spotNoInput: MutableState<String>,
    private val verifying: MutableState<Boolean>,
    private val verifySeq: MutableIntState,
    private val spotName: MutableState<String>,
    private val spotByNo: MutableState<com.belnorex.fishing.data.SpotMarkerResponse?>,
    private val spotNoCity: MutableState<String>,
    private val spotNoDistrict: MutableState<String>,
    private val showSpotPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val code = spotNoInput.value.trim().uppercase()
        if (!SPOT_NO_PATTERN.matches(code)) {
            Toast.makeText(context, "编号格式不正确（如 ZJ000001）", Toast.LENGTH_SHORT).show()
            return
        }
        verifying.value = true
        // The captured value is compared after each suspending call; SpotNoInputHandler or a newer
        // tap changes the counter and so invalidates this request.
        verifySeq.intValue += 1
        val seq = verifySeq.intValue
        scope.launch {
            try {
                val sp = com.belnorex.fishing.data.fetchSpotByNo(code)
                // A changed counter means the input was edited or verification restarted, so this
                // result is dropped.
                if (seq != verifySeq.intValue) return@launch
                if (sp == null) { Toast.makeText(context, "未找到该钓点编号，请检查", Toast.LENGTH_SHORT).show(); return@launch }
                spotName.value = code
                spotByNo.value = sp
                // 校验成功后通过逆地理编码补全市/区
                try {
                    val geo = regeoSpot(sp.lat, sp.lng)
                    if (seq != verifySeq.intValue) return@launch
                    spotNoCity.value = geo.first
                    spotNoDistrict.value = geo.second
                } catch (e: Exception) {
                    // A geocoding failure keeps the verified spot and leaves only city and
                    // district blank.
                    spotNoCity.value = ""; spotNoDistrict.value = ""
                }
                showSpotPicker.value = false
            } catch (e: Exception) {
                Toast.makeText(context, "校验失败，请检查网络", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on every exit, including the early returns, so the flag is cleared.
                verifying.value = false
            }
        }
    }
}
