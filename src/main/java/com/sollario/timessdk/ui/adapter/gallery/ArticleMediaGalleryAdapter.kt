/*
 * Pages of an article's media gallery: a video page plays through the Brightcove player, an image
 * page shows the zoomable image. Each page gets its item as "arg_content" and the edition as
 * "arg_edition_id".
 */
package com.sollario.timessdk.ui.adapter.gallery

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.sollario.reader_sdk.component.`object`.content.template.TemplateVideo
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentBrightcovePlayer
import com.sollario.timessdk.ui.fragment.reader.popover.FragmentImage
import java.io.Serializable

class ArticleMediaGalleryAdapter(fm: FragmentManager, val items: ArrayList<Any?>, behavior: Int) :
    FragmentStatePagerAdapter(fm, behavior) {

    var editionGuid: String? = null

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Fragment {
        val item = items[position]
        val fragment = if (item is TemplateVideo) FragmentBrightcovePlayer() else FragmentImage()
        fragment.arguments = Bundle().apply {
            putSerializable("arg_content", item as? Serializable)
            putString("arg_edition_id", editionGuid)
        }
        return fragment
    }
}
