/*
 * Builds the per-thread part of a crash report from the JVM's live threads. createThreads puts the
 * thread that raised the exception first, with frames taken from the throwable. It then adds one
 * entry for each thread returned by Thread.getAllStackTraces, with frames from that thread's own
 * stack. getStackTrace maps each StackTraceElement to a ThreadStackTrace: its list index, its
 * toString as symbol, its hash code as address, its line number as offset and its class name as
 * library.
 */
package com.ixvoza.lib.seclibng.crashreporter.managers

import com.ixvoza.lib.seclibng.crashreporter.interfaces.ExceptionThreadsBuilders
import com.ixvoza.lib.seclibng.crashreporter.models.CrashThread
import com.ixvoza.lib.seclibng.crashreporter.models.ThreadStackTrace

internal class ExceptionThreadsBuildersImp : ExceptionThreadsBuilders {

    private fun getStackTrace(
        thread: Thread?,
        throwable: Throwable?,
        isCrash: Boolean
    ): List<ThreadStackTrace>? {
        // When a throwable is given, its trace is used instead of the thread's. Only frame 0, the
        // innermost call, is marked crashed, and only when isCrash is true.
        throwable?.let {
            return it.stackTrace.mapIndexed { index, stackTraceElement ->
                ThreadStackTrace(
                    index = index,
                    crashed = index == 0 && isCrash,
                    symbol = stackTraceElement.toString(),
                    address = stackTraceElement.hashCode().toString(),
                    offset = stackTraceElement.lineNumber,
                    library = stackTraceElement.className
                )
            }
        } ?: kotlin.run {
            // With no throwable, a null thread gives null rather than an empty list, and no frame
            // is marked crashed.
            return thread?.stackTrace?.mapIndexed { index, stackTraceElement ->
                ThreadStackTrace(
                    index = index,
                    crashed = false,
                    symbol = stackTraceElement.toString(),
                    address = stackTraceElement.hashCode().toString(),
                    offset = stackTraceElement.lineNumber,
                    library = stackTraceElement.className
                )
            }
        }
    }

    override fun createThreads(
        exceptionThread: Thread,
        throwable: Throwable,
        isCrash: Boolean
    ): List<CrashThread> {
        val listThread = mutableListOf<CrashThread>().apply {
            // current is set by the name "main" alone, so it flags the main thread, not
            // necessarily the thread running this code.
            add(
                CrashThread(
                    crashed = isCrash,
                    current = exceptionThread.name == "main",
                    id = exceptionThread.id.toString(),
                    name = exceptionThread.name,
                    stack = getStackTrace(
                        thread = exceptionThread,
                        throwable = throwable,
                        isCrash = isCrash
                    )
                )
            )
            // The exception thread, if still alive, is also a key here. It then appears a second
            // time with its current stack and crashed false.
            Thread.getAllStackTraces().keys.forEach {
                this.add(
                    CrashThread(
                        crashed = false,
                        current = it.name == "main",
                        id = it.id.toString(),
                        name = it.name,
                        stack = getStackTrace(
                            thread = it,
                            throwable = null,
                            isCrash = isCrash
                        )
                    )
                )
            }
        }
        return listThread
    }
}
