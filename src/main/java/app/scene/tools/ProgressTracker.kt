/*
 * A tracker turns a piece of work into a Task, which is ended once by done, fail or cancel. silent
 * returns a tracker whose tasks are one shared object that ignores every call.
 */
package app.scene.tools

import com.altatix.notification.Work

/** Shows the user the long work under way. */
fun interface ProgressTracker {
    fun begin(work: Work): Task

    /** One piece of work, ended once by one of these. */
    interface Task {
        fun done(note: String? = null)
        fun fail(reason: String)
        fun cancel()
    }

    companion object {
        private object SilentTask : Task {
            override fun done(note: String?) {}
            override fun fail(reason: String) {}
            override fun cancel() {}
        }

        /** A tracker that shows nothing. */
        fun silent(): ProgressTracker = ProgressTracker { SilentTask }
    }
}
