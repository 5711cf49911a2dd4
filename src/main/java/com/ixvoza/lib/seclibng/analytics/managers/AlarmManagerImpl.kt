/*
 * Runs named, delayed one-shot actions as coroutines on Dispatchers.IO and tracks each job by name
 * in jobsMap. startAlarm either keeps or cancels an existing alarm of the same name. It then
 * creates a lazy job, registers it, attaches removal on completion and starts it. cancelAlarm
 * cancels by name. The private helpers take the object's lock for map access.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.AlarmManager
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AlarmManagerImpl(
    private val logger: Logger
) : AlarmManager {

    companion object {

        private const val TAG = "AlarmManagerImpl"
    }

    val jobsMap = mutableMapOf<String, Job>()

    @Synchronized
    private fun addJob(name: String, job: Job) {
        jobsMap[name] = job
    }

    @Synchronized
    private fun removeJob(name: String, job: Job) {
        // The two-argument remove deletes the entry only while it still maps to this job. A
        // cancelled old job that completes late therefore cannot evict its replacement.
        jobsMap.remove(name, job)
    }

    @Synchronized
    private fun getJob(name: String): Job? {
        return jobsMap[name]
    }

    override fun cancelAlarm(name: String) {
        // An unknown name does nothing. The map entry is removed later by the completion handler,
        // not here.
        getJob(name)?.let { job ->
            job.cancel()
            logger.logVerbose(TAG, "$name Alarm canceled")
        }
    }

    fun createJob(
        name: String,
        delay: Long,
        action: suspend () -> Unit
    ): Job {
        // LAZY start ensures registration and the completion hook happen before any of the body
        // runs.
        return CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            try {
                // The delay is given in seconds, so 5 becomes 5000 ms.
                delay(delay * 1000)
                action()
            } catch (e: Exception) {
                logger.logVerbose(TAG, "Old $name Alarm canceled")
            }
        }
    }

    override fun startAlarm(
        name: String,
        delay: Long,
        replaceCurrent: Boolean,
        action: suspend () -> Unit
    ) {
        getJob(name)?.let { existingJob ->
            if (replaceCurrent.not()) return
            existingJob.cancel()
        }
        val job = createJob(name, delay, action)
        addJob(name, job)
        // This fires on normal completion and on cancellation alike.
        job.invokeOnCompletion {
            removeJob(name, job)
        }
        job.start()
        logger.logVerbose(TAG, "$name alarm will be fired after $delay sec")
    }
}
