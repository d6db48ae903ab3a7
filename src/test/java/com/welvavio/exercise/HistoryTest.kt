/*
 * Tests the workout history. A finished workout must show as today's day on the calendar, with a
 * dot and selected, and timestamps stored in WorkoutDatabase must come back as calendar days.
 */
package com.welvavio.exercise

import android.content.Context
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Collects the calendar's day cells by walking the view tree depth-first and keeping every
     * CheckedTextView.
     */
    private fun dayViews(view: View): List<CheckedTextView> = when (view) {
        is CheckedTextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { dayViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun CheckedTextView.hasDot() =
            (text as? Spanned)?.let { it.getSpans(0, it.length, DotSpan::class.java).isNotEmpty() } ?: false

    @Test
    fun aFinishedWorkoutLeavesADotOnTodayWhichIsSelected() {
        context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.pref_sound), false).apply()
        val workout = Robolectric.buildActivity(ExerciseActivity::class.java).setup().get()
        // Waits out the get-ready rest. Then each press of the bottom button ends the current
        // exercise or rest, until the button reads as the menu button on the finish screen.
        idle(context.resources.getInteger(R.integer.rest_time).toLong())
        val button = workout.findViewById<Button>(R.id.bottom_btn)
        while (button.text.toString() != context.getString(R.string.btn_menu)) button.performClick()

        val history = openFromHome(R.string.history_txt, MyExerciseActivity::class.java)
        idle()
        // Only visible cells count, so cells on calendar pages off screen are ignored.
        val shown = dayViews(history.findViewById<View>(R.id.calendar)).filter { it.isShown }
        val today = CalendarDay.today().day.toString()
        assertEquals(listOf(today), shown.filter { it.hasDot() }.map { it.text.toString() })
        assertEquals(listOf(today), shown.filter { it.isChecked }.map { it.text.toString() })
    }

    @Test
    fun storedDaysAreReadBackInOrder() {
        // clear() zeroes every other field, and 23:59 checks that a time late in the day still
        // counts as that date.
        val day = Calendar.getInstance().apply { clear(); set(2024, Calendar.MARCH, 5, 23, 59) }
        WorkoutDatabase(context).insertTimestamp(day.timeInMillis)
        WorkoutDatabase(context).insertTimestamp(System.currentTimeMillis())
        // The March date was inserted first and is read back first, ahead of today.
        assertEquals(listOf(CalendarDay.from(2024, Calendar.MARCH, 5), CalendarDay.today()),
                WorkoutDatabase(context).loadDates())
    }
}
