// Stand-in for Prebid's mobile SDK (org.prebid.mobile), which no registry here serves: the members
// that the app's ui/AdNetwork.kt calls, with ads that load at once and close as soon as they show.
package org.prebid.mobile

data class AdSize(val width: Int, val height: Int)
