/*
 * Defines a debug command and a shared handler held in the companion, which only the companion can
 * set.
 */
package debug

import java.io.PrintWriter

interface DebugCommand {

    fun execute(
        prefix: String,
        writer: PrintWriter,
        args: Array<String>
    ): Boolean

    companion object Holder {
        var handler: DebugCommand? = null
            private set
    }
}
