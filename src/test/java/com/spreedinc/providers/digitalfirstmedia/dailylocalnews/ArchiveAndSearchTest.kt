/*
 * The search screen finds an edition's pages and the archive screen lists a publication's
 * editions for the picked month, through a small fake content manager installed for the test
 * (the real one answers from the content server).
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.gson.Gson
import com.sollario.psreadersdk.activity.archive.PSArchiveActivity
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.callbacks.IContentCallback
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.ReaderPublication
import com.sollario.readerui.activity.PSSearchActivity
import com.sollario.readerui.fragment.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ArchiveAndSearchTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Installs a reader manager whose content manager answers each call with [answer]. */
    private fun installContent(answer: (String, Array<Any?>) -> Unit) {
        val content = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IContentManager::class.java)) { _, method, args ->
            answer(method.name, args ?: emptyArray()); null
        } as IContentManager
        ReaderManagerInstance.init(object : ReaderManager(app) {
            override fun getContentManager() = content
        }, null, null)
        awaitReader()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 4000)
    }

    @Test
    fun searchShowsTheMatchingPagesOrTheNoResultsView() {
        val pages = listOf("Storm hits the coast", "Council vote", "Storm clean-up").mapIndexed { i, text ->
            Gson().fromJson("""{"pageNum":${i + 1},"name":"$text","editionGuid":"e1"}""", BaseReaderPage::class.java)
        }
        val queries = mutableListOf<String>()
        installContent { name, args ->
            if (name == "getEdition" && args.size == 2) {
                (args[1] as IContentManager.IContentListener).deliverContent(ReaderEdition().apply { setPages(pages) })
            } else if (name == "getSearchResults") {
                val query = args[0] as String
                queries += query
                @Suppress("UNCHECKED_CAST")
                (args[3] as IContentManager.IContentListListener<IContent>).deliverContent(pages.filter { it.name.contains(query, true) })
            }
        }
        val intent = Intent(app, PSSearchActivity::class.java).putExtra(PSSearchActivity.ARG_EDTION_ID, "e1")
        val activity = Robolectric.buildActivity(PSSearchActivity::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.ps_search_fragmentTarget) as SearchFragment
        fun search(query: String) {
            fragment.queryText!!.setText(query)
            fragment.queryText!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            idle()
        }
        val results = fragment.resultsView!!
        val noResults = fragment.noResultsContainer!!

        search("storm")
        results.layOut()
        assertEquals(View.VISIBLE, results.visibility)
        assertEquals(View.GONE, noResults.visibility)
        assertEquals(listOf("Page 1", "Page 3"),
            (0 until results.childCount).map { results.getChildAt(it).findViewById<TextView>(R.id.textView).text.toString() })

        search("flood")
        assertEquals(View.GONE, results.visibility)
        assertEquals(View.VISIBLE, noResults.visibility)

        search("")
        assertEquals(listOf("storm", "flood"), queries)
        assertEquals(View.VISIBLE, noResults.visibility)
    }

    @Test
    fun archiveListsTheEditionsOfThePickedMonth() {
        val dayFormat = SimpleDateFormat("dd/MM/yy", Locale.ENGLISH)
        val feedFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1); set(Calendar.DAY_OF_MONTH, 1) }
        val editions = listOf(Calendar.getInstance(), Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }, lastYear)
            .mapIndexed { i, day -> ReaderEdition().apply { editionGuid = "e$i"; date = feedFormat.format(day.time) } }
        val asked = mutableListOf<String?>()
        installContent { name, args ->
            val callback = args.getOrNull(1)
            if (name == "getPublication" && callback is IContentCallback<*>) {
                val options = args[0] as ContentOptions
                asked += options.date
                val month = dayFormat.parse(options.date!!)!!.let { SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(it) }
                @Suppress("UNCHECKED_CAST")
                (callback as IContentCallback<ReaderPublication>).complete(ReaderPublication().apply {
                    this.editions = editions.filter { it.date.startsWith(month) }.toMutableList()
                })
            }
        }
        val activity = Robolectric.buildActivity(PSArchiveActivity::class.java).setup().get()
        idle()
        val today = dayFormat.format(Calendar.getInstance().time)
        assertEquals(listOf(today), asked)
        assertEquals(editions.take(2), activity.adapter.items)

        fun pick(button: Int) {
            activity.findViewById<ViewGroup>(R.id.navigationBar_right).getChildAt(0).performClick()
            idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            if (button == DialogInterface.BUTTON_POSITIVE) {
                activity.datePicker.updateDate(lastYear[Calendar.YEAR], lastYear[Calendar.MONTH], 1)
            }
            dialog.getButton(button).performClick()
            idle()
        }
        pick(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(today, dayFormat.format(lastYear.time)), asked)
        assertEquals(editions.drop(2), activity.adapter.items)
        activity.recyclerView.layOut()
        assertEquals(1, activity.recyclerView.childCount)

        pick(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, asked.size)
        pick(DialogInterface.BUTTON_NEUTRAL)
        pick(DialogInterface.BUTTON_POSITIVE)
        assertEquals(List(3) { dayFormat.format(lastYear.time) }, asked.drop(1))
    }
}
