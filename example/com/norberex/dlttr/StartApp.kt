/*
 * Boots the app under Robolectric with native graphics, so a real bitmap can be drawn.
 * StandInServer is started first, on the port parsed from the dlttr.endpoint system property.
 * MainActivity then goes through its whole setup and the main looper is drained. The decor view's
 * tree is walked for its texts, and that same laid-out decor view is rendered into an ARGB bitmap
 * and saved as PNG.
 */
package com.norberex.dlttr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StandInServer
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app in Robolectric as its host: creates App, launches MainActivity, prints the texts
 * of the first screen and writes target/start-screen.png. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StandInServer.start(StandInServer.portFrom(System.getProperty("dlttr.endpoint")))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks posted during setup, so texts set later on the main thread are already in
        // the views.
        shadowOf(Looper.getMainLooper()).idle()
        printTexts(activity.window.decorView, "")

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        val file = File("target/start-screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen ${root.width}x${root.height} written to ${file.absolutePath}")
    }

    private fun printTexts(view: View, indent: String) {
        if (view is TextView && view.text.isNotEmpty()) {
            println("$indent${view.javaClass.simpleName}: ${view.text}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i), "$indent  ")
        }
    }
}
