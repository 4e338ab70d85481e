/*
 * Saves a serializable object under a key (a file name) in the app's files folder.
 */
package com.sollario.utilities

import android.content.Context
import java.io.ObjectOutputStream
import java.io.Serializable

object FileManipUtils {
    @JvmStatic
    fun writeObjectToFile(context: Context, obj: Serializable?, key: String) {
        ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE)).use { it.writeObject(obj) }
    }
}
