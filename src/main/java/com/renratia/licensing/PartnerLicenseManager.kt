package com.renratia.licensing

import android.app.Activity

/**
 * A partner build's own licence check, named in the meta-data com.renratia.licensing.classname
 * and created by LicenseFragment; none is written here.
 */
interface PartnerLicenseManager {
    fun onDestroy(activity: Activity)
}
