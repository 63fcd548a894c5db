package com.belnorex.fishing.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import com.belnorex.fishing.data.AuthStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AuthScreensTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun emptyPhoneRefusedByTheForm() {
        rule.setContent { AuthScreen(onDone = {}, onBack = {}) }
        rule.onNodeWithText("至少6位字符").performTextInput("secret1")
        rule.onNodeWithText("登录").performClick()
        rule.waitForIdle()
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        assertNull(AuthStore.token.value)
    }
}
