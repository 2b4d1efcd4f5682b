// Stand-in for the Bazaar store's referrer SDK (see ReferrerClient): the connection's outcome.
package com.cafebazaar.servicebase.state

interface ClientStateListener {
    fun onReady()

    fun onError(clientError: ClientError)
}
