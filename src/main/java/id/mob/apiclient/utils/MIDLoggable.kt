package id.mob.apiclient.utils

import android.util.Log

interface MIDLoggable {
    /**
     * Logs the message at debug level, tagged with the implementing class's simple name.
     *
     * @param message The message to log.
     */
    fun logd(message: String) {
        // The tag comes from the runtime class, so subclasses log under their own name rather than
        // the interface's.
        val tag = this.javaClass.simpleName
        Log.d(tag, message)
    }


    /**
     * Logs the current thread id and the specified message.
     *
     * @param message The message to log.
     */
    fun logThread(message: String) {
        // The thread id helps show which thread ran each step.
        val threadId = Thread.currentThread().id
        logd("thread #$threadId: $message")
    }
}
