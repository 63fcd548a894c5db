/*
 * Checks that AuthStore's session and two preference stores persist across a simulated restart.
 * forgetSession nulls AuthStore's private _token and _user flows by reflection, so a following
 * init must reload them from storage.
 */
package com.belnorex.fishing.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** What a new process has: nothing in memory, only what the DataStore kept. */
    @Suppress("UNCHECKED_CAST")
    private fun forgetSession() {
        // The reflection depends on these exact private field names; renaming them in AuthStore
        // breaks this test.
        for (name in listOf("_token", "_user")) {
            val f = AuthStore::class.java.getDeclaredField(name).apply { isAccessible = true }
            (f.get(AuthStore) as MutableStateFlow<Any?>).value = null
        }
    }

    @Test
    fun sessionSurvivesARestartUntilLogout() = runBlocking {
        val user = UserProfile(id = "u1", phone = "13800000001", nickname = "老钓", createdAt = 42)
        AuthStore.saveLogin(context, AuthResult("tok-1", user))
        // Memory is cleared, then init must restore an equal token and user.
        forgetSession()
        AuthStore.init(context)
        assertEquals("tok-1", AuthStore.token.value)
        assertEquals(user, AuthStore.user.value)
        AuthStore.logout(context)
        // After logout, the same reload must restore nothing.
        forgetSession()
        AuthStore.init(context)
        assertFalse(AuthStore.isLoggedIn)
        assertNull(AuthStore.user.value)
    }

    @Test
    fun adviceMethodAndGroupRegionAreRemembered() = runBlocking {
        // the stores are shared by every test in this JVM, so each value is written before it is read
        AdviceMethodPrefs.save(context, AdviceMethodPrefs.LURE)
        assertEquals(AdviceMethodPrefs.LURE, AdviceMethodPrefs.load(context))
        // Writing a second value proves load reads the latest save, not a default that happens to
        // match.
        AdviceMethodPrefs.save(context, AdviceMethodPrefs.TAIWAN)
        assertEquals(AdviceMethodPrefs.TAIWAN, AdviceMethodPrefs.load(context))
        GroupChatPrefs.saveLastRegion(context, "370202", "市南区")
        // The region is stored and returned as a code and name pair.
        assertEquals("370202" to "市南区", GroupChatPrefs.loadLastRegion(context))
    }
}
