/*
 * Click handler of the archive lists, by kind. Kinds 5 and 6 take the taps on a row that is still
 * loading (its touch blocker: archive and search lists, and the archive screen), so the row under
 * it does not open; kind 5 is also the archive date picker's Cancel, where the picker closes
 * itself and nothing else is to happen. Taking the tap is the whole job of both.
 */
package com.sollario.reader_sdk.component.embedding

import android.view.View

class ArchiveEmbeddingFactory(val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) = Unit
}
