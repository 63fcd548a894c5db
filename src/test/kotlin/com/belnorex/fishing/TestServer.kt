package com.belnorex.fishing

import com.belnorex.fishing.stubs.StubServer

/** Starts the backend stand-in once per test JVM and points the app's SERVER_BASE (belnorex.server) at it. */
object TestServer {
    fun start() {
        if (System.getProperty("belnorex.server") == null) {
            System.setProperty("belnorex.server", StubServer.start().baseUrl)
        }
    }
}
