/*
 * Checks that malformed JSON from the page produces an error that the app later posts to the stub
 * server's log endpoint, with level, source file, function name and a positive line number.
 */
package com.zallato.geneva

import com.zallato.geneva.stubs.FlagshipServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteLogTest : AppTestBase() {

    @Test
    fun anErrorIsPostedToTheServer() {
        startLoggedIn()
        host.callPage("$SITE/", "userData", "{not json")
        host.callPage("$SITE/", "userData", """{"unreadCount":1}""") // the next state change sends the log
        host.waitFor("the remote log") { FlagshipServer.logs.any { it.function == "setUserData" } }
        val log = FlagshipServer.logs.single { it.function == "setUserData" }
        assertEquals("release" to "GenevaViewModel.kt", log.level to log.filename)
        // The message ends with the rejected input after a dash, so the payload that failed to
        // parse is kept in the log.
        assertTrue(log.message, log.message.endsWith(" - {not json") && log.line > 0)
    }
}
