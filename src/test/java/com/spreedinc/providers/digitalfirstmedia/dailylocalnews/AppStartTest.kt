/*
 * The program starts: the launcher from the manifest opens, brings the reader SDK up and shows
 * its home screen with no error reported.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.app.Activity
import android.os.Looper
import android.util.Log
import com.sollario.CustomSollaRioEditionFragment
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.sdk.SdkManager
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.readerui.fragment.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherStartsTheReaderAndShowsHome() {
        ReaderManagerInstance::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get() as MainActivity
        awaitReader()

        assertTrue(ReaderManagerInstance.getInstance().isInitialized)
        assertTrue(activity.supportFragmentManager.fragments.single() is CustomSollaRioEditionFragment)
        assertTrue(ShadowLog.getLogs().none { it.type >= Log.ERROR && it.tag.startsWith("PS_") })
    }
}

/** Lets the reader SDK's start finish on its thread and its result reach the main thread. */
/** Robolectric keeps an earlier test's reader screen alive: a new test starts without it. */
fun finishRunningReader() = ReaderContainerActivity.getRunningReader()?.finish()

fun awaitReader() = await { ReaderManagerInstance.getInstance()?.isInitialized == true }

/** Runs the main looper until the condition holds (background threads and requests deliver there). */
fun await(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting")
}

/** Taps the bar's item labelled so, as a reader would, once the bar shows it (the config comes in on its own time). */
fun tapBarItem(bar: android.view.View, label: String) {
    val found = ArrayList<android.view.View>()
    await { found.clear(); bar.findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); found.isNotEmpty() }
    (found.single().parent as android.view.View).performClick()
}

/** A fresh reader SDK for this test's application (the SDK's singleton outlives one test). */
fun startReader(): ReaderManager {
    finishRunningReader()
    val manager = ReaderManager(RuntimeEnvironment.getApplication())
    ReaderManagerInstance.init(manager, null, null)
    awaitReader()
    return manager
}

/** The template-edition SDK on a fresh reader SDK, with its remote config loaded. */
fun startSdk(): SdkManager {
    val sdk = SdkManager(startReader())
    SdkManagerInstance.sdkManager = sdk
    await { sdk.configModel != null }
    return sdk
}

/** Fetches the app's published editions, as the app's lists do before a published edition opens. */
fun fetchPublishedEditions(sdk: SdkManager): PublishedEditionsModel {
    val app = RuntimeEnvironment.getApplication().getString(R.string.applicationGuid)
    var model: PublishedEditionsModel? = null
    sdk.publishedEditionsManager.fetchEditions(app, "dln-account", app, null, object : PublishedEditionsListener {
        override fun loaded(m: PublishedEditionsModel?) { model = m }
        override fun failed(e: ContentException) = throw AssertionError(e)
    })
    await { model != null }
    return model!!
}
