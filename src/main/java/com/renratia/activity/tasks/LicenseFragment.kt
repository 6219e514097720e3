/*
 * Holds app start until a license check passes, then tells the host activity through
 * OnFragmentResultListener. When the activity is created, onActivityCreated takes one path: a
 * Google Play check through the lazily built LicenseChecker, or loading a partner manager class
 * named in the manifest meta-data, or completing at once. Google Play results arrive in
 * RenraTiaLicenseCheckerCallback. It hides the loading layout and then completes, retries, or
 * shows a dialog that can open the store page or finish the activity. onDestroyView reads the same
 * lazy flags to release whichever checker was chosen.
 */
package com.renratia.activity.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.extensions.alertYesOrNo
import com.renratia.licensing.PartnerLicenseManager
import com.renratia.licensing.RenraTiaPolicy
import com.renratia.utils.loadInstance

import io.fabric.sdk.android.services.common.CommonUtils

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

@SuppressLint("HardwareIds")
class LicenseFragment : Fragment() {
    /**
     * Manifest meta-data key whose string value is the class name loaded as the partner license
     * manager; a null or empty value turns the partner path off.
     */
    private val PARTNER_LICENSING_METADATA = "com.renratia.licensing.classname"
    companion object {
        val TAG = LicenseFragment::class.java.simpleName
        private val SALT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

        /**
         * The arguments bundle is empty; nothing in this fragment reads arguments.
         */
        fun newInstance(): com.renratia.activity.tasks.LicenseFragment {
            val fragment = LicenseFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Set in onAttach and cleared in onDetach, so onComplete does nothing while the fragment is
     * detached.
     */
    private var mListener: OnFragmentResultListener? = null
    private var mPartnerLicenseManager: PartnerLicenseManager? = null
    /**
     * Holds the last reason passed to dontAllow and stays 0 until then; the dialog's positive
     * button branches on this value.
     */
    internal var mPolicyResponse: Int = 0

    /**
     * Built on first access and needs an attached activity for the content resolver, package name
     * and application context. In this file it is touched only when shouldCheckGoogleLicense is
     * true. The device's ANDROID_ID and the package name are combined with SALT for the policy's
     * stored data.
     */
    internal val mLicenseChecker: LicenseChecker by lazy {
        Logging.log(TAG, "LicenseChecker lazy called")
        val deviceId = Settings.Secure.getString(activity.contentResolver,
                Settings.Secure.ANDROID_ID)
        val salt = com.renratia.activity.tasks.LicenseFragment.Companion.SALT
        val obfuscator = AESObfuscator(salt, activity.packageName, deviceId)
        val gPolicy = RenraTiaPolicy(activity, obfuscator)
        LicenseChecker(activity.applicationContext, gPolicy,
                TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
    }

    /**
     * Lazy, so it is computed once and onDestroyView sees the same answer as onActivityCreated;
     * when both flags are true, the Google path wins because it is tested first.
     */
    private val shouldCheckGoogleLicense: Boolean by lazy {
        TocaConfiguration.Platform.GooglePlay == TocaConfiguration.platform && !CommonUtils.isNullOrEmpty(TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
    }

    /**
     * Any failure while reading the meta-data is logged and yields false instead of throwing,
     * including a missing package or a null metaData bundle.
     */
    private val shouldCheckPartnerLicense: Boolean by lazy {
        var isPartnerLicenseAvailable = false
        try {
            val packageManager = activity.packageManager
            val applicationInfo = packageManager.getApplicationInfo(
                    activity.packageName,
                    PackageManager.GET_META_DATA
            )
            isPartnerLicenseAvailable = !CommonUtils.isNullOrEmpty(applicationInfo.metaData.getString(PARTNER_LICENSING_METADATA))
        } catch (e: Exception) {
            Logging.logErrorWithException(TAG, "Failed to load meta-data, NameNotFound: " + e.message, e);
        }
        return@lazy isPartnerLicenseAvailable
    }

    /**
     * An inner class, so it can reach the fragment's activity, listener, checker and
     * mPolicyResponse.
     */
    private inner class RenraTiaLicenseCheckerCallback : LicenseCheckerCallback {
        override fun allow(reason: Int) {
            Logging.log(TAG, "licenseCheckerCallback.allow($reason)")
            // The listener is notified before the loader is hidden.
            onComplete()
            toggleLoadIcon(false)
        }

        override fun dontAllow(reason: Int) {
            Logging.log(TAG, "licenseCheckerCallback.dontAllow($reason)")
            toggleLoadIcon(false)
            mPolicyResponse = reason
            println("policy dontAllow: $reason")
            // Only NOT_LICENSED shows the dialog. RETRY starts the check again at once with this
            // same callback, and any other reason only leaves the loader hidden.
            if (mPolicyResponse == Policy.NOT_LICENSED) {
                activity.alertYesOrNo(
                        title = getString(R.string.unlicensed_title),
                        message = getString(R.string.unlicensed_message),
                        positiveButton = getString(R.string.unlicensed_positive),
                        negativeButton = getString(R.string.unlicensed_negative),
                        onClickPositive = {
                            when (mPolicyResponse) {
                                // Inside these dialog lambdas, this is the
                                // RenraTiaLicenseCheckerCallback, so a retry reuses the same
                                // callback.
                                Policy.RETRY -> mLicenseChecker.checkAccess(this)
                                // Builds the app's store listing from the package name, so package
                                // com.example gives details?id=com.example.
                                Policy.NOT_LICENSED -> {
                                    Logging.log(TAG, "User unlicensed, will send user to Google Play...")
                                    val myAppLinkToMarket = Uri.parse(
                                            "http://market.android.com/details?id=" + activity.packageName
                                    )
                                    val myAppLinkToMarketIntent = Intent(Intent.ACTION_VIEW, myAppLinkToMarket)
                                    startActivity(myAppLinkToMarketIntent)
                                }
                            }
                        },
                        onClickNegative = {
                            if (!activity.isFinishing) {
                                // The isFinishing check keeps finish from being called on an
                                // activity that is already closing.
                                activity.finish()
                            }
                        }
                )
            } else if (mPolicyResponse == Policy.RETRY) {
                mLicenseChecker.checkAccess(this)
            }
        }

        /**
         * Shows the same dialog as the NOT_LICENSED case. Its positive button branches on
         * mPolicyResponse from an earlier dontAllow call, not on errorCode.
         */
        override fun applicationError(errorCode: Int) {
            Logging.log(TAG, "licenseCheckerCallback.applicationError($errorCode)")
            toggleLoadIcon(false)
            activity.alertYesOrNo(
                    title = getString(R.string.unlicensed_title),
                    message = getString(R.string.unlicensed_message),
                    positiveButton = getString(R.string.unlicensed_positive),
                    negativeButton = getString(R.string.unlicensed_negative),
                    onClickPositive = {
                        when (mPolicyResponse) {
                            Policy.RETRY -> mLicenseChecker.checkAccess(this)
                            Policy.NOT_LICENSED -> {
                                Logging.log(TAG, "User unlicensed, will send user to Google Play...")
                                val myAppLinkToMarket = Uri.parse(
                                        "http://market.android.com/details?id=" + activity.packageName
                                )
                                val myAppLinkToMarketIntent = Intent(Intent.ACTION_VIEW, myAppLinkToMarket)
                                startActivity(myAppLinkToMarketIntent)
                            }
                        }
                    },
                    onClickNegative = {
                        if (!activity.isFinishing) {
                            activity.finish()
                        }
                    }
            )
        }
    }

    /**
     * One callback instance is passed to the first checkAccess call, and retries pass this same
     * object again.
     */
    val mLicenseCheckerCallback: LicenseCheckerCallback = RenraTiaLicenseCheckerCallback()

    internal fun onComplete() {
        mListener?.onFragmentComplete(LicenseComplete())
    }

    /**
     * Looks up the loading layout on every call; if there is no activity or the layout is missing,
     * nothing happens. The visibility change is launched on the UI dispatcher, so it runs on the
     * main thread even when a license callback calls this from another thread.
     */
    internal fun toggleLoadIcon(show: Boolean) {
        val mLoadingLayout: LinearLayout? = activity?.findViewById(R.id.loading_layout)
        mLoadingLayout?.let {
            launch(UI) {
                if (show) {
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The checks start here rather than in onAttach because the lazy properties read the
     * activity's content resolver, package name and package manager.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (shouldCheckGoogleLicense) {
            Logging.log(TAG, "Will check google license")
            toggleLoadIcon(true)
            mLicenseChecker.checkAccess(mLicenseCheckerCallback)
        } else if(shouldCheckPartnerLicense) {
            val packageManager = activity.getPackageManager()
            val applicationInfo = packageManager.getApplicationInfo(
                    activity.packageName,
                    PackageManager.GET_META_DATA
            )
            val managerClassString = applicationInfo.metaData.getString(PARTNER_LICENSING_METADATA)
            Logging.log(TAG, "Trying to load Partner License Manager for class: $managerClassString")
            // The loaded manager is stored so onDestroyView can pass it the activity.
            mPartnerLicenseManager = loadInstance(managerClassString, PartnerLicenseManager::class.java)
        } else {
            Logging.log(TAG, "Should not check google or partner licenses, calling oncomplete")
            // With neither check configured, the listener hears of completion right away and no
            // loader is shown.
            onComplete()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host activity must implement OnFragmentResultListener; any other host makes attach
        // throw.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_license, container, false)

    /**
     * Releases only the checker that onActivityCreated started, chosen by the same lazy flags, and
     * does this before the view is torn down.
     */
    override fun onDestroyView() {
        if (shouldCheckGoogleLicense) {
            Logging.log(TAG, "onDestroyView. Killing LicenseChecker")
            // Clean up before kill.
            mLicenseChecker.onDestroy()
        } else if(shouldCheckPartnerLicense) {
            mPartnerLicenseManager?.onDestroy(activity)
        }
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener here keeps a late license callback from reaching a host that is no
        // longer attached.
        mListener = null
    }
}
