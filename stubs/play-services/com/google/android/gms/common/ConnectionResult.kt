// Stand-in for Google Play services' ConnectionResult. Play services is a host program on the
// device and cannot run here; this keeps only the codes that the library reads.
package com.google.android.gms.common

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
    }
}
