/*
 * Helpers shared by the Robolectric tests. They find and click views by their visible text, run
 * the main looper, start the activity that another one fired, and reset AdManager's counter.
 * openFromHome chains them: build home, click a label, idle until the stub interstitial closes and
 * the held-back start goes out, then openNext.
 */
package com.welvavio.exercise

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The view under this one that shows [text], as a user finds a button by its label. */
fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    // Depth-first, in child order, so the first match wins. No match gives null, and then the !!
    // in click throws.
    this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).withText(text) }.firstOrNull()
    else -> null
}

fun Activity.click(label: String) = window.decorView.withText(label)!!.performClick()

/**
 * Advances the looper clock and runs the tasks due within that time; 0 runs only what is due now.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Starts the activity that [from] last fired, as Android would, after checking its class. */
fun <T : Activity> openNext(from: Activity, type: Class<T>): T {
    // Taking the intent removes it, so a second call sees the next started intent or null.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Opens the screen behind the home button with this label, once the interstitial closes. */
fun <T : Activity> openFromHome(label: Int, type: Class<T>): T {
    val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    home.click(home.getString(label))
    idle()
    return openNext(home, type)
}

/** AdManager is one object for the whole test run: start its back counter from 0. */
fun resetAdCounter() =
        AdManager::class.java.getDeclaredField("showCounter").apply { isAccessible = true }.setInt(AdManager, 0)
