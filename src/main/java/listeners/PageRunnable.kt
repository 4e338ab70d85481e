/*
 * A piece of work a screen hands to another: run() does it and answers what it gives, e.g. a
 * reload of a list, or the reader that a page browser container jumps (read as reader).
 */
package listeners

fun interface PageRunnable {
    fun run(): Any?

    val reader: Any?
        get() = run()
}
