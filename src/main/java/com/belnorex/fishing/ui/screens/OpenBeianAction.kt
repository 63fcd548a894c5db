/*
 * Callback that asks the system to view a fixed web address through an ACTION_VIEW intent started
 * from the given context, building a new intent on each call.
 */
package com.belnorex.fishing.ui.screens

class OpenBeianAction(
    private val context: android.content.Context
) : () -> Unit {
    override fun invoke() {
        val intent = android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse("https://beian.miit.gov.cn/")
        )
        // Failures such as a missing browser are ignored
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
        }
    }
}
