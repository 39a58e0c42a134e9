/*
 * Sends log calls either to Logcat or to ReportManager, chosen by a debug flag and gated by a
 * level threshold, both set by init. Until init runs, level is 0, which lies outside every
 * accepted range, so all calls are dropped. In debug mode the event line is printed first and then
 * the info payload, split into chunks, both at the configured level. Otherwise the event goes out
 * as a report.
 */
package com.mivitra.lib.library.util

import android.util.Log

import com.mivitra.analytics.ReportManager

object Logger {
    private var level = 0
    private var debug = false

    @JvmStatic
    fun init(level: Int, debug: Boolean) {
        this.level = level
        this.debug = debug
    }

    fun i(tag: String, event: String) {
        i(tag, event, null)
    }

    @JvmStatic
    fun i(tag: String, event: String, info: Any?) {
        // Log.VERBOSE is 2 and INFO is 4, so i passes for levels 2 to 4 and d for levels 2 to 3.
        if (level !in Log.VERBOSE..Log.INFO) return

        if (debug) {
            Log.println(level, tag, event)
            logChunked(tag, info)
        } else {
            reportEvent(tag, event, info)
        }
    }

    fun d(tag: String, event: String) {
        d(tag, event, null)
    }

    @JvmStatic
    fun d(tag: String, event: String, info: Any?) {
        if (level !in Log.VERBOSE..Log.DEBUG) return

        if (debug) {
            Log.println(level, tag, event)
            logChunked(tag, info)
        } else {
            reportEvent(tag, event, info)
        }
    }

    private fun reportEvent(tag: String, event: String, info: Any?) {
        // With info present, the bare event is the report key. Without it, the tag is prefixed,
        // for example "Net-start".
        if (info != null) {
            ReportManager.report(event, info)
        } else {
            ReportManager.report("$tag-$event", null)
        }
    }

    private fun logChunked(tag: String, info: Any?) {
        if (info == null) return

        val message = when (info) {
            is Throwable -> Log.getStackTraceString(info)
            else -> info.toString()
        }

        // Each printed piece is at most 4000 characters long.
        val maxChunk = 4000
        var start = 0
        val len = message.length

        while (start < len) {
            // prefer to break at newline
            var lastNewline = message.indexOf('\n', start)
            if (lastNewline == -1) lastNewline = len
            while (true) {
                val end =
                    Math.min(lastNewline, start + maxChunk)
                Log.println(level, tag, message.substring(start, end))
                // A 9000-character line with no newline prints as 4000, 4000 and 1000 characters,
                // after which start jumps past the newline or the end.
                if (end >= lastNewline) {
                    start = end + 1 // move past the newline
                    break
                }
                start = end
            }
        }
    }
}
