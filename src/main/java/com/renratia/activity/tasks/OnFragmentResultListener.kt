package com.renratia.activity.tasks

/**
 * Told by each start-up task fragment when its task is done.
 */
interface OnFragmentResultListener {
    fun onFragmentComplete(result: TaskResult)
}

sealed class TaskResult

class PermissionsComplete : TaskResult()

class ExpansionComplete : TaskResult()

class LicenseComplete : TaskResult()
