/*
 * Smoke run of the app's launch. It finds the launcher activity in the merged manifest and creates
 * it through the full lifecycle with the launch intent. It prints every visible text of the screen
 * and of any dialog still showing, then writes a PNG of the window.
 */
package com.torredor.fast

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start under Robolectric: launches the manifest's launcher activity as Android would,
 * prints what the screen shows and saves it as target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<Activity>
        // setup() runs create, start, postCreate, resume and visible, so the window is laid out
        // and has a size before it is read or drawn.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        println("== " + activity.title + " (" + info.name + ")")
        printTexts(activity.window.decorView)
        // getShownDialogs also keeps dialogs that were dismissed, so only those still showing are
        // printed.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            println("== dialog")
            printTexts(dialog.window!!.decorView)
        }
        val screen = activity.window.decorView
        // NATIVE graphics mode gives real pixels, and the bitmap takes the laid-out size of the
        // decor view.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/start.png")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view hides its whole subtree, so the recursion stops there.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
