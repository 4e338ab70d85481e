/*
 * Where an edition's files are kept on the device: one folder per publication, edition and template
 * under the app's files folder, made when first asked for.
 */
package com.sollario.reader_sdk.component.downloads2.path

import android.content.Context
import java.io.File

class PSPathManager(private val context: Context) {
    /** The edition's folder, ending with a separator. */
    fun getPersistentDirFor(publicationGuid: String?, editionGuid: String?, templateGuid: String?): String {
        val dir = listOf(publicationGuid, editionGuid, templateGuid).filterNot { it.isNullOrEmpty() }
            .fold(File(context.filesDir, "editions")) { parent, name -> File(parent, name!!) }
        dir.mkdirs()
        return dir.absolutePath + File.separator
    }
}
