// Stand-in for Prebid's GAM event handlers (org.prebid.mobile.eventhandlers), which no registry here
// serves: they only carry the Ad Manager unit id that an ad unit would ask.
package org.prebid.mobile.eventhandlers

import android.app.Activity

class GamInterstitialEventHandler(val activity: Activity, val gamAdUnitId: String)

class GamRewardedEventHandler(val activity: Activity, val gamAdUnitId: String)
