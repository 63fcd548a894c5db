/*
 * Pairs a token string with a UserProfile, each defaulting when omitted.
 */
package com.belnorex.fishing.data

data class AuthResult(
    val token: String = "",
    val user: UserProfile = UserProfile()
)
