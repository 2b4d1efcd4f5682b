// Stand-in for the Bazaar store's referrer SDK (see ReferrerClient): what the store returned.
package com.cafebazaar.referrersdk.model

class ReferrerDetails(val referrer: String?)
