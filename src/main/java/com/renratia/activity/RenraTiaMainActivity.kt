/*
 * Runs the start-up tasks as fragments, one at a time, in the fragment container: each task
 * reports back through onFragmentComplete, and the kind of TaskResult picks the next fragment,
 * permissions then expansion file then licence. After LicenseComplete it starts the game activity
 * and closes itself. Settings are read in onCreate, before the first task is shown.
 */
package com.renratia.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.ExpansionComplete
import com.renratia.activity.tasks.ExpansionFragment
import com.renratia.activity.tasks.LicenseComplete
import com.renratia.activity.tasks.LicenseFragment
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.activity.tasks.PermissionsComplete
import com.renratia.activity.tasks.PermissionsFragment
import com.renratia.activity.tasks.TaskResult

/**
 * The launcher: runs the start-up tasks (permissions, expansion file, licence) one after the other,
 * then starts the game.
 */
class RenraTiaMainActivity : RenraTiaBaseActivity(), OnFragmentResultListener {

    companion object {
        private val TAG: String = RenraTiaMainActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra spares only a second read of the settings: a new process still reads them.
        if (!TocaConfiguration.initialised || !intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)) {
            TocaConfiguration.init(this)
        }
        setContentView(R.layout.activity_main)
        // On recreation the fragment manager restores the current task, so starting from
        // permissions again only happens on a fresh start.
        if (savedInstanceState == null) {
            showTask(PermissionsFragment.newInstance())
        }
    }

    private fun showTask(fragment: Fragment) {
        // replace keeps exactly one task fragment in the container at a time.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun onFragmentComplete(result: TaskResult) {
        Logging.log(TAG, "onFragmentComplete(${result.javaClass.simpleName})")
        when (result) {
            is PermissionsComplete -> showTask(ExpansionFragment.newInstance())
            is ExpansionComplete -> showTask(LicenseFragment.newInstance())
            is LicenseComplete -> {
                startActivity(Intent(this, RenraTiaGameActivity::class.java))
                // Finishing takes the launcher off the back stack, so leaving the game does not
                // land on the task screens again.
                finish()
            }
        }
    }
}
