/*
 * Checks that a launch intent carrying a link brings the app to that page after login. The link
 * can be a site URL given as ACTION_VIEW data or a path given in the open_url extra.
 */
package com.zallato.geneva

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test

class AppLinkTest : AppTestBase() {

    @Test
    fun aSiteLinkOpensHomeAtItsPathOnceLoggedIn() {
        startLoggedIn(launchIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("$SITE/games/world-capitals?from=mail")))
        // This is an exact list match, so the loaded URL must lack the link's ?from=mail query.
        host.waitFor("the linked page") { host.loadedUrls().contains("$SITE/games/world-capitals") }
        // The pending path is empty again once it has been used.
        assertEquals("", state.appLinkPath)
    }

    @Test
    fun aNotificationsOpenUrlOpensHomeThere() {
        startLoggedIn(launchIntent().putExtra("open_url", "/events/today"))
        host.waitFor("the linked page") { host.loadedUrls().contains("$SITE/events/today") }
    }
}
