package com.belnorex.fishing.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.content.FileProvider
import com.belnorex.fishing.TestServer
import com.belnorex.fishing.data.PhotoResultStore
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class CameraScreenTest {
    // effects on a StandardTestDispatcher: code after the IO call resumes on the test's main thread
    // (as on AndroidUiDispatcher in the app), where runCameraAnalysis's Toasts need a Looper
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule(ComponentActivity::class.java, StandardTestDispatcher())
    private var drafts = 0

    @Before fun setUp() {
        TestServer.start()
        forgetFileProviderRoots()
        rule.setContent { CameraScreen(onSaveDraft = { drafts++ }) }
    }

    /** A JPEG of one colour: the stand-in reads blue as open water and brown as no water. */
    private fun writePhoto(rgb: Int, out: java.io.OutputStream) = out.use {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(rgb) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }

    /** Picks a photo through the system picker the screen launches (its activity-result path). */
    private fun pickPhoto(rgb: Int) {
        val file = File(rule.activity.cacheDir, "picked.jpg").also { writePhoto(rgb, it.outputStream()) }
        rule.onNodeWithText("选择照片").performClick()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun waitFor(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun waterPhotoTakenWithTheCameraShowsSpeciesAndMethods() {
        rule.onNodeWithText("拍照").performClick()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        // the camera app writes the photo where the screen's FileProvider Uri points
        @Suppress("DEPRECATION") val target = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        writePhoto(0xFF2870A0.toInt(), rule.activity.contentResolver.openOutputStream(target)!!)
        shadow.receiveResult(request, Activity.RESULT_OK, null)

        waitFor("推荐钓法")
        val analysis = PhotoResultStore.analysis!!
        assertTrue(analysis.waterType, analysis.waterType.startsWith("水库/湖泊"))
        rule.onNodeWithText(analysis.waterType).assertExists()
        rule.onNodeWithText(analysis.fishSpecies.first().name).assertExists()
        rule.onNodeWithText("开口率 ${analysis.fishSpecies.first().biteRate}%").assertExists()
        rule.onNodeWithText(analysis.recommendedMethods.first()).assertExists()
        rule.onNodeWithText("存为草稿").performSemanticsAction(SemanticsActions.OnClick) // below the fold; the test dispatcher would not run a scroll
        assertEquals(1, drafts)
    }

    @Test
    fun photoWithoutWaterIsNotRecognised() {
        pickPhoto(0xFF96785A.toInt())
        waitFor("无法识别水域")
        assertEquals("无法识别", PhotoResultStore.analysis!!.waterType)
        rule.onNodeWithText("上传照片").assertExists()
    }

    @Test
    fun standInErrorShowsTheErrorAndRetakeReturnsToIdle() {
        val base = System.getProperty("belnorex.server")
        System.setProperty("belnorex.server", "$base/gone") // the stand-in answers 404 {"error": "接口不存在"}
        try {
            pickPhoto(0xFF2870A0.toInt())
            waitFor("分析失败")
            rule.onNodeWithText("接口不存在", substring = true).assertExists()
        } finally {
            System.setProperty("belnorex.server", base)
        }
        rule.onNodeWithText("重新拍照").performClick()
        rule.onNodeWithText("拍照").assertExists()
        rule.onNodeWithText("选择照片").assertExists()
    }
}

/** FileProvider keeps an authority's roots for the JVM's life, while each Robolectric test has its own data directory. */
internal fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
