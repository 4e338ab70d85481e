/*
 * The start command: runs the launcher, a named activity or a named fragment (shown in
 * MainActivity) under Robolectric, saves a PNG of the screen, prints the texts on it and the
 * errors reported, and exits. The content server stand-in is started first.
 *   StartApp [ActivityOrFragmentClass] [extra=value ...] [--action=NAME[:PARAM=value,...]] [--out=screen.png]
 * --action sends that action through the reader SDK's action manager once the screen is up, as a
 * tap would (a whole number is sent as an Int, any other value as a String); several are sent in
 * their order.
 */
package com.spreedinc.providers.digitalfirstmedia.dailylocalnews

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.activity.FragmentHolderActivity
import com.sollario.reader_sdk.component.action.Action
import com.sollario.readerui.fragment.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import stubs.ContentServer
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        ContentServer.start()
        // JUnit gives the test no arguments, so main() passes them in the start.args property.
        // Splitting on single spaces means no value can hold a space.
        val args = System.getProperty("start.args", "").split(" ").filter { it.isNotBlank() }
        val out = args.firstOrNull { it.startsWith("--out=") }?.removePrefix("--out=") ?: "target/screen.png"
        val app = RuntimeEnvironment.getApplication()
        // The first argument without '=' names the class. Options such as --out= contain '=', so
        // they are never taken for it, and an unknown name makes Class.forName throw.
        val named = args.firstOrNull { !it.contains('=') }?.let { Class.forName(it) }
        // With no class, the launcher activity opens. A Fragment subclass is shown inside
        // MainActivity by its class name, and anything else is started as an activity.
        val intent = when {
            named == null -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            Fragment::class.java.isAssignableFrom(named) -> Intent(app, MainActivity::class.java)
                .putExtra(FragmentHolderActivity.EXTRA_FRAGMENT_CLASS, named.name)
            else -> Intent(app, named)
        }
        // Each key=value argument becomes an extra: "true" and "false" go in as Booleans and
        // anything else as a String, so page=3 gives the String "3". limit 2 keeps any further '='
        // in the value.
        for (arg in args.filter { it.contains('=') && !it.startsWith("--") }) {
            val (key, value) = arg.split('=', limit = 2)
            when (value) {
                "true", "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Each idle() runs 20 rounds of 50 ms of main-looper time plus 50 ms of real sleep, about
        // one second of each. That lets both delayed main-thread work and background threads
        // progress.
        val idle = { repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(50) } }
        idle()
        // For --action=ARTICLE_SELECTED:PAGE_GUID=p3,VALUE=2, the name before ':' picks the
        // ActionName, PAGE_GUID gets the String "p3" and VALUE gets the Int 2. A name that is not
        // an enum constant makes valueOf throw, and a spec without ':' sends no params.
        args.filter { it.startsWith("--action=") }.map { it.removePrefix("--action=") }.forEach { spec ->
            val action = Action(Action.ActionName.valueOf(spec.substringBefore(':')), "StartApp")
            spec.substringAfter(':', "").split(',').filter { it.contains('=') }.forEach {
                val (param, value) = it.split('=', limit = 2)
                action.addParam(Action.ActionParam.valueOf(param), value.toIntOrNull() ?: value)
            }
            ReaderManagerInstance.getInstance().actionManager.notify(action)
            idle()
        }
        val root = activity.window.decorView
        // coerceAtLeast(1) avoids createBitmap's exception for a zero width or height when the
        // decor view was never sized.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.name}, saved to $out")
        printTexts(root)
        ShadowLog.getLogs().filter { it.type >= Log.ERROR }.forEach { println("ERROR ${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
    }

    private fun printTexts(view: View) {
        // isShown is false for a hidden view and anything under it, so texts the screen does not
        // show are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty("start.args", args.joinToString(" "))
            // Running through JUnitCore lets the Robolectric runner set up the Android
            // environment. Any failure's trace is printed and turns the exit code into 1.
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
