/*
 * Tells a published edition's loading screen how its download goes: the progress (finished of
 * total) and, once downloaded, the edition's contents (bindCollection).
 */
package com.sollario.timessdk.ui.fragment.published

import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.timessdk.util.IPublishedEditionListener

internal class EditionLoadingListener(val screen: PublishedEditionLoadingScreen) : IPublishedEditionListener {
    override fun progress(editionGuid: String?, progress: Int, max: Int) {
        PSThreadManager.getInstance().submitOnUiThread { screen.showProgress(progress, max) }
    }

    override fun downloaded(edition: TemplateEdition?) {
        PSThreadManager.getInstance().submitOnUiThread { if (screen.isAdded) screen.bindCollection(edition) }
    }
}
