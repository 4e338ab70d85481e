/*
 * Reads objects saved by other versions of the app: where a saved class's version id differs from
 * the class's own, the class as it is now is used to read it.
 */
package com.sollario.timessdk.util

import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

class DecompressibleInputStream(input: InputStream) : ObjectInputStream(input) {
    override fun readClassDescriptor(): ObjectStreamClass {
        val saved = super.readClassDescriptor()
        val local = try {
            ObjectStreamClass.lookup(Class.forName(saved.name))
        } catch (e: ClassNotFoundException) {
            null
        }
        return if (local != null && local.serialVersionUID != saved.serialVersionUID) local else saved
    }
}
