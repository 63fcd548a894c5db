/*
 * Handles a feedback submission. It requires a token and non-blank content, then sends the trimmed
 * text through submitFeedbackMessage in the given scope, holding the submitting flag around the
 * call.
 */
package com.belnorex.fishing.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnorex.fishing.data.submitFeedbackMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedbackClick(private val context: Context, private val scope: CoroutineScope, private val token: State<String?>, private val content: MutableState<String>, private val submitting: MutableState<Boolean>, private val onDone: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        val t = token.value ?: return
        // Whitespace-only input such as three spaces counts as blank, so it gets a toast instead
        // of being sent.
        if (content.value.isBlank()) { Toast.makeText(context, "内容不能为空", Toast.LENGTH_SHORT).show(); return }
        submitting.value = true
        scope.launch {
            try {
                submitFeedbackMessage(t, content.value.trim())
                onDone("感谢反馈！我们会认真阅读")
            } catch (e: Exception) {
                Toast.makeText(context, e.message ?: "提交失败", Toast.LENGTH_SHORT).show()
            } finally {
                // The flag resets whether the send succeeded or threw.
                submitting.value = false
            }
        }
    }
}
