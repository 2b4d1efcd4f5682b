// Stand-in for the Bazaar store's referrer SDK (see ReferrerClient): why the client failed.
package com.cafebazaar.servicebase.state

data class ClientError(val message: String)
