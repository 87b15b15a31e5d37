// Stand-in for Prebid's mobile SDK (org.prebid.mobile), which no registry here serves.
package org.prebid.mobile.api.exceptions

class AdException(message: String) : Exception(message)
