/*
 * Holds app startup until an APK expansion file is present on external storage. If the
 * configuration needs one and it is missing, the fragment starts the expansion downloader service
 * and shows the download state and progress. Otherwise it reports completion straight away. The
 * host activity must implement OnFragmentResultListener: it is captured in onAttach and cleared in
 * onDetach, and every completion goes through onComplete to it. onActivityCreated decides whether
 * a downloader stub exists, onResume and onPause connect and disconnect that stub, and
 * onServiceConnected gives the service the stub's messenger so that progress and state callbacks
 * reach this fragment.
 */
package com.renratia.activity.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.os.Messenger
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IStub
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaDownloaderService
import com.renratia.view.TBProgressBar

import java.io.File

import kotterknife.bindView

class ExpansionFragment : Fragment(), IDownloaderClient {

    private val logTag: String = ExpansionFragment::class.java.simpleName

    /**
     * Placed between the external storage root and the package name to form the obb directory, for
     * example "<storage>/Android/obb/com.example.app".
     */
    private val EXP_PATH = "/Android/obb/"

    /**
     * Null before onAttach and after onDetach, so a completion raised outside that window is
     * dropped without effect.
     */
    private var mListener: OnFragmentResultListener? = null

    /**
     * Resolved lazily from the fragment's view, so these are only usable after onCreateView has
     * returned; onActivityCreated runs after that.
     */
    private val downloadingTextView: TextView by bindView(R.id.downloadingTextView)
    private val downloadingProgress: TBProgressBar by bindView(R.id.downloadingProgress)

    /**
     * Created only in onActivityCreated, and only when a download was actually started.
     */
    private var mDownloaderClientStub: IStub? = null

    /**
     * Returns true only when external storage is mounted and the main expansion file named for the
     * current versionCode exists in the obb directory. Any exception while resolving the name or
     * the package info is logged and yields false.
     */
    private fun expansionFileExists(): Boolean {
        val state = Environment.getExternalStorageState()
        val fileName: String

        if (Environment.MEDIA_MOUNTED == state) {
            fileName = Environment.getExternalStorageDirectory().toString() + EXP_PATH + activity.packageName
            File(fileName).apply {
                try {
                    activity.run {
                        // The true argument asks the downloader library for the main expansion
                        // file name rather than the patch file name.
                        val expansionFile = File(this@apply,
                                Helpers.getExpansionAPKFileName(
                                        this,
                                        true,
                                        this.packageManager.getPackageInfo(this.packageName, 0).versionCode
                                )
                        )

                        Logging.log(logTag, "XAPK: Version: ${this.packageManager.getPackageInfo(this.packageName, 0).versionCode} - ${expansionFile.absolutePath}")
                        // Because run is inline, this return leaves expansionFileExists itself, so
                        // the false at the end is reached only when storage is unmounted or an
                        // exception occurred.
                        return expansionFile.exists()
                    }
                } catch (e: Exception) {
                    Logging.logErrorWithException(logTag, "Exception while looking for expansion file", e)
                }
            }
        }
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Logging.log(logTag, "onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        // The download path is taken only when expansion is enabled and the file is absent; every
        // other case goes straight to completion.
        if(TocaConfiguration.USES_APK_EXPANSION && !expansionFileExists()) {
            try {
                val font: Typeface = Typeface.createFromAsset(activity.assets, "fonts/vag_rounded_bold.ttf")
                downloadingTextView.apply {
                    setTypeface(font)
                    paint.apply {
                        // ORing into the existing flags keeps whatever paint flags were already
                        // set and adds subpixel and linear text rendering.
                        flags = flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
                        isAntiAlias = true
                    }
                }
            } catch(e: RuntimeException) {
                // A missing or broken font only leaves the default typeface; the download setup
                // below still runs.
                Logging.logErrorWithException(logTag, "Failed to load custom font", e)
            }

            try {
                // Build the full notification PendingIntent for this application.
                // This ensures the expansion file download process is tied to the download
                // notification in the notification bar.
                activity.apply {
                    val launchIntent: Intent = this.intent
                    // Reopens this same activity class, copying the launch action and categories,
                    // so tapping the download notification returns to the running instance instead
                    // of stacking a new one.
                    val intentToLaunchThisActivityFromNotification = Intent(this, this.javaClass)
                    intentToLaunchThisActivityFromNotification.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intentToLaunchThisActivityFromNotification.action = launchIntent.action
                    launchIntent.categories?.forEach {
                        intentToLaunchThisActivityFromNotification.addCategory(it)
                    }

                    // With FLAG_UPDATE_CURRENT and request code 0, a later call reuses the same
                    // PendingIntent and replaces its extras rather than creating another one.
                    val pendingIntent = PendingIntent.getActivity(
                            this, 0, intentToLaunchThisActivityFromNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )

                    // Start the download service (if required)
                    val startResult: Int = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                            pendingIntent,
                            RenraTiaDownloaderService::class.java)

                    // The stub exists only when a download was started; otherwise it stays null,
                    // the connect and disconnect calls in onResume and onPause do nothing, and the
                    // fragment completes at once.
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this@ExpansionFragment,
                                RenraTiaDownloaderService::class.java)
                    } else {
                        onComplete()
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // When the package lookup fails, nothing is created and onComplete is not called,
                // so the fragment keeps showing the downloader layout.
                Logging.logErrorWithException(logTag, "Name not found exception while launching intent for download", e)
            }

        } else {
            Logging.log(logTag, "ExpansionFragment should not check for expansion file, removing ExpansionFragment")
            onComplete()
        }
    }


    companion object {

        val TAG: String = ExpansionFragment::class.java.simpleName

        /**
         * The arguments bundle is empty; the fragment reads no arguments.
         */
        fun newInstance(): ExpansionFragment {
            val fragment = ExpansionFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context?) {
        Logging.log(logTag, "onAttache()")
        super.onAttach(context)
        // A host that does not implement the listener is rejected at once with a RuntimeException.
        // A null context fails earlier, with a NullPointerException from the !! operator.
        if (context is OnFragmentResultListener) {
            Logging.log(logTag, "Adding context as OnFragmentResultListener")
            mListener = context

        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentResultListener")
        }
    }

    private fun onComplete() {
        // Reached from onActivityCreated when no download is needed, and from
        // onDownloadStateChanged on STATE_COMPLETED.
        val completeResult = ExpansionComplete()
        mListener?.onFragmentComplete(completeResult)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logging.log(logTag, "onCreateView")
        // The view is not attached to the container here; the fragment manager adds it.
        return inflater!!.inflate(R.layout.downloader, container, false)
    }

    override fun onDetach() {
        Logging.log(logTag, "onDetach()")
        super.onDetach()
        // Clearing the reference keeps a detached activity from being called back or retained.
        mListener = null
    }

    // IDownloaderClient
    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        // Example: 25 of 200 bytes gives 12.5, which toInt truncates to 12. A zero total gives
        // NaN, which converts to 0, or Infinity, which converts to Int.MAX_VALUE.
        val progressF = progress.mOverallProgress.toFloat() / progress.mOverallTotal.toFloat() * 100f
        downloadingProgress.setProgress(progressF.toInt())
    }

    override fun onDownloadStateChanged(newState: Int) {
        Logging.log(logTag, "onDownloadStateChanged(" + newState + ")")
        // The visible text follows every state, including pauses and failures, which are otherwise
        // only logged below.
        downloadingTextView.setText(Helpers.getDownloaderStringResourceIDFromState(activity, newState))
        when (newState) {
            IDownloaderClient.STATE_FETCHING_URL -> Logging.log(logTag, "STATE_FETCHING_URL")
            IDownloaderClient.STATE_DOWNLOADING -> Logging.log(logTag, "STATE_DOWNLOADING")
            IDownloaderClient.STATE_CONNECTING -> Logging.log(logTag, "STATE_IDLE")
            // This is the only state that finishes the fragment. The bar is forced to 100 because
            // the last progress callback may have truncated below that.
            IDownloaderClient.STATE_COMPLETED -> {
                Logging.log(logTag, "STATE_COMPLETED")
                downloadingProgress.setProgress(100)
                onComplete()
            }
            IDownloaderClient.STATE_PAUSED_BY_REQUEST -> Logging.log(logTag, "STATE_PAUSED_BY_REQUEST")
            IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION -> Logging.log(logTag, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION")
            IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION -> Logging.log(logTag, "STATE_PAUSED_NEED_CELLULAR_PERMISSION")
            IDownloaderClient.STATE_PAUSED_ROAMING -> Logging.log(logTag, "STATE_PAUSED_ROAMING")
            IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE -> Logging.log(logTag, "STATE_PAUSED_SDCARD_UNAVAILABLE")
            IDownloaderClient.STATE_FAILED_UNLICENSED -> Logging.log(logTag, "STATE_FAILED_UNLICENSED")
            IDownloaderClient.STATE_FAILED_FETCHING_URL -> Logging.log(logTag, "STATE_FAILED_FETCHING_URL")
            IDownloaderClient.STATE_FAILED_CANCELED -> Logging.log(logTag, "STATE_FAILED_CANCELED")
            IDownloaderClient.STATE_FAILED -> Logging.log(logTag, "STATE_FAILED")
            IDownloaderClient.STATE_IDLE -> Logging.log(logTag, "STATE_IDLE")
        }
    }

    override fun onPause() {
        Logging.log(logTag, "onPause()")
        // Mirrors the connect in onResume; the safe call makes it a no-op when no download was
        // started.
        mDownloaderClientStub?.disconnect(activity)
        super.onPause()
    }

    override fun onResume() {
        Logging.log(logTag, "onResume()")
        mDownloaderClientStub?.connect(activity)
        super.onResume()
    }

    override fun onServiceConnected(m: Messenger) {
        Logging.log(logTag, "onServiceConnected")
        // The service proxy receives the stub's messenger, which lets the service send progress
        // and state updates back to this fragment.
        mDownloaderClientStub?.run {
            DownloaderServiceMarshaller.CreateProxy(m).apply {
                this.onClientUpdated(this@run.messenger)
            }
        }
    }

}
