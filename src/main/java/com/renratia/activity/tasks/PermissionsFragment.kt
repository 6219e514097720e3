/*
 * Runs the app's runtime permission flow inside a fragment with no UI. On creation it rebuilds the
 * permission list from the manifest and, if anything is ungranted, shows a dialog whose button
 * asks the system for those permissions. Results arrive as EventBus events and decide the next
 * step: ask again, send the user to the app's system settings, or report completion to the
 * attached listener. Returning from settings comes back as an activity-result event carrying
 * REQUEST_CODE, which restarts the whole flow from a fresh check. Events are only received between
 * onAttach and onDetach.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.renratia.Logging
import com.renratia.R
import com.renratia.events.Events
import com.renratia.extensions.alertNeutral

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PermissionsFragment : Fragment() {

    /**
     * One entry per manifest permission; status holds a PackageManager result or
     * PERMISSION_PERMANENTLY_DENIED, and any negative status counts as ungranted.
     */
    private data class PermissionInfo(val name: String,
                                     var status: Int,
                                     var shouldShowRationale: Boolean = false)

    /**
     * Cleared and refilled by every checkPermissions call, so statuses set by
     * onRequestPermissionsResult last only until the next full check.
     */
    private val permissions = ArrayList<PermissionInfo>()

    /**
     * Set in onAttach and cleared in onDetach, so onComplete does nothing while detached.
     */
    private var mListener: OnFragmentResultListener? = null

    companion object {
        private val TAG = PermissionsFragment::class.java.simpleName

        // Marks a permission that was denied without a rationale being shown any more
        private val PERMISSION_PERMANENTLY_DENIED = -666

        /**
         * Used both for the system permission request and for the settings screen, so both results
         * lead back into this fragment's handlers.
         */
        private val REQUEST_CODE = 123

        @SuppressLint("InlinedApi")
        val dangerousPermissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            listOf(
                    // 1
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR,
                    // 2
                    Manifest.permission.CAMERA,
                    // 3
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    // 4
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    // 5
                    Manifest.permission.RECORD_AUDIO,
                    // 6
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.WRITE_CALL_LOG,
                    Manifest.permission.ADD_VOICEMAIL,
                    Manifest.permission.USE_SIP,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    // 7
                    Manifest.permission.BODY_SENSORS,
                    // 8
                    Manifest.permission.SEND_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_WAP_PUSH,
                    Manifest.permission.RECEIVE_MMS,
                    // 9
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            listOf(
                // 1
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
                // 2
                Manifest.permission.CAMERA,
                // 3
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                // 4
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                // 5
                Manifest.permission.RECORD_AUDIO,
                // 6
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.ADD_VOICEMAIL,
                Manifest.permission.USE_SIP,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                // 7
                Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_WAP_PUSH,
                Manifest.permission.RECEIVE_MMS,
                // 8
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        fun newInstance(): PermissionsFragment {
            val fragment = PermissionsFragment()
            // An empty arguments bundle; nothing in this class reads it.
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Fills the list in manifest order, so requestPermissions receives names in that order.
     */
    private fun checkPermissions() {
        permissions.clear()
        try {
            val packageManager = activity.packageManager

            val requestedPermissions = packageManager.getPackageInfo(
                    activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions

            for (permission in requestedPermissions) {
                // Permissions outside dangerousPermissions are stored as granted and can never
                // start a request dialog.
                if (permission in dangerousPermissions) {
                    val status = ContextCompat.checkSelfPermission(activity, permission)
                    val info = PermissionInfo(permission , status,
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    activity, permission))
                    permissions.add(info)
                } else {
                    permissions.add(PermissionInfo(permission, PackageManager.PERMISSION_GRANTED))
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The package queried is the app's own, so a missing package is rethrown as an
            // unchecked error.
            throw RuntimeException("Weird NameNotFoundException while checking permissions.", e)
        }
    }

    private fun onComplete() {
        Logging.log(TAG, "onFragmentComplete()")
        mListener?.onFragmentComplete(PermissionsComplete())
    }

    private fun presentLinkToAppSettingsForUser() {
        Logging.log(TAG, "presentLinkToAppSettingsForUser")
        // The settings screen is opened with startActivityForResult and REQUEST_CODE, so its
        // return triggers onActivityResult and a fresh check.
        activity.alertNeutral(
                activity.getString(R.string.permissions_title),
                activity.getString(R.string.permissions_info_2).replace("[App Name]",
                        activity.getString(R.string.app_name)),
                activity.getString(R.string.permissions_app_settings), {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            activity.startActivityForResult(intent.apply {
                data = Uri.fromParts("package", activity.packageName, null) },
                    REQUEST_CODE) })
    }

    private fun presentPermissionRequestForUser() {
        Logging.log(TAG, "presentPermissionRequestForUser")
        activity.alertNeutral(
                activity.getString(R.string.permissions_title),
                activity.getString(R.string.permissions_info_1).replace("[App Name]",
                        activity.getString(R.string.app_name)),
                activity.getString(R.string.permissions_next),
                { val values = permissions.filter { it.status < 0 }.map { it.name }.toTypedArray()
                    ActivityCompat.requestPermissions(activity, values, REQUEST_CODE) })
    }

    private fun runPermissionFlow() {
        // Re-reading statuses from the system replaces any PERMISSION_PERMANENTLY_DENIED marker,
        // so a permission still refused after a visit to settings reads as PERMISSION_DENIED and
        // gets the request dialog.
        checkPermissions()
        Logging.log(TAG, "After checking permissions whe have: " +
                "${permissions.count { it.status < 0 }} ungranted permissions.")
        if (permissions.any { it.status < 0 }) {
            presentPermissionRequestForUser()
        } else {
            onComplete()
        }
    }

    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        // Only results for this fragment's request code rerun the flow.
        if (REQUEST_CODE == event.requestCode) {
            runPermissionFlow()
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Registration only happens for a host that can receive completion; any other host fails
        // immediately.
        if (context is OnFragmentResultListener) {
            mListener = context
            // Guards against registering the same subscriber twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        } else {
            throw RuntimeException(context!!.toString() +
                    " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runPermissionFlow()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returning null leaves the fragment without a view.
        return null
    }

    override fun onDetach() {
        Logging.log(TAG, "onDetach")
        super.onDetach()
        // Unregistering stops later events from reaching a fragment whose activity is already
        // gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        mListener = null
    }

    /**
     * Expects grantResults to line up by index with permissionNames; names not found in the list
     * are skipped through firstOrNull.
     */
    @Subscribe
    fun onRequestPermissionsResult(event: Events.OnRequestPermissionsResultEvent) {
        Logging.log(TAG, "onRequestPermissionsResult")
        val permissionNames = event.permissionNames
        for (i in permissionNames.indices) {
            val permissionName = permissionNames[i]
            if (event.grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // When a permission is denied and no rationale will be shown any more, it is
                // marked as permanently denied rather than plainly denied.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, permissionName)) {
                    permissions.firstOrNull { it.name == permissionName}
                            ?.status = PERMISSION_PERMANENTLY_DENIED
                } else {
                    permissions.firstOrNull { it.name == permissionName}?.status = PackageManager.PERMISSION_DENIED
                }
            } else {
                permissions.firstOrNull { it.name == permissionName}?.status = PackageManager.PERMISSION_GRANTED
            }
        }
        // Plain denials take priority. For example, CAMERA denied with a rationale (-1) and
        // READ_SMS denied without one (-666) lead back to the request dialog, which again asks for
        // both. The settings link appears only when every remaining refusal is permanent.
        if (permissions.any { it.status == PackageManager.PERMISSION_DENIED }) {
            presentPermissionRequestForUser()
        } else if (permissions.any { it.status == PERMISSION_PERMANENTLY_DENIED }) {
            presentLinkToAppSettingsForUser()
        } else {
            onComplete()
        }
    }
}
