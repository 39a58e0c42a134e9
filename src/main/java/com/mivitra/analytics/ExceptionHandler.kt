package com.mivitra.analytics

/**
 * This class reports any uncaught exception to the analytics server and then
 * passes it on to the default handler.
 */
class ExceptionHandler : Thread.UncaughtExceptionHandler {

    private val defaultHandler: Thread.UncaughtExceptionHandler

    /**
     * @param defaultExceptionHandler The handler that receives every exception after reporting.
     */
    constructor(defaultExceptionHandler: Thread.UncaughtExceptionHandler) {
        this.defaultHandler = defaultExceptionHandler
    }

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // Without a files path no report is written, but the exception still reaches the default
        // handler, so normal crash handling is never skipped.
        if (Constants.FILES_PATH == null) {
            defaultHandler.uncaughtException(thread, exception)
            return
        }
        ReportManager.report("crash", exception)
        defaultHandler.uncaughtException(thread, exception)
    }

}
