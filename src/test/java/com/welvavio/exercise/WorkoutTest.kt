/*
 * Robolectric tests that drive ExerciseActivity's timer by running the main looper for a number of
 * seconds. A workout runs a get-ready rest, then each exercise for the medium duration with a rest
 * between exercises, then the finish screen; the tests idle to mid-phase points and read the
 * title, the bottom button, the message and the countdown. Start and stop sounds are registered
 * with ShadowMediaPlayer before the activity is built, so playback can reach its end. The finish
 * screen's buttons, and the stop dialog shown by back, are checked through the same helpers.
 */
package com.welvavio.exercise

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.prolificinteractive.materialcalendarview.CalendarDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WorkoutTest {
    private val context = RuntimeEnvironment.getApplication()
    private val names = context.resources.getStringArray(R.array.exe_names)
    private val rest = context.resources.getInteger(R.integer.rest_time).toLong()
    /**
     * With no saved difficulty each exercise lasts this many seconds, as every timing below
     * assumes.
     */
    private val medium = context.resources.getInteger(R.integer.diff_medium).toLong()
    private lateinit var workout: ExerciseActivity

    @Before
    fun startWorkout() {
        for (sound in intArrayOf(R.raw.start, R.raw.stop))
            // Duration 300 ms and no preparation delay, so any idle of a second plays a sound to
            // its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${context.packageName}/$sound"),
                    ShadowMediaPlayer.MediaInfo(300, 0))
        workout = Robolectric.buildActivity(ExerciseActivity::class.java).setup().get()
    }

    private fun title() = workout.findViewById<TextView>(R.id.action_title).text.toString()
    private fun button() = workout.findViewById<Button>(R.id.bottom_btn)
    private fun message() = workout.findViewById<TextView>(R.id.txt_msg).text.toString()
    private fun count() = workout.findViewById<TextView>(R.id.time_count_txt).text.toString().toInt()
    /** The sound last played to its end. */
    private fun sound() = shadowOf(workout.player).let {
        // Fails unless the last sound has completed, so a caller must idle past its 300 ms first.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, it.state)
        it.sourceResId
    }

    private fun assertFinished() {
        assertEquals(workout.getString(R.string.excom_txt), title())
        assertEquals(workout.getString(R.string.btn_menu), button().text.toString())
        assertEquals(View.VISIBLE, workout.findViewById<View>(R.id.end_btn).visibility)
    }

    @Test
    fun aWholeWorkoutRunsToTheFinishScreenAndSavesToday() {
        // The workout needs rest + n·medium + (n−1)·rest seconds, so this overshoots by one rest
        // and safely lands on the finish screen.
        idle(rest + names.size * (medium + rest))
        assertFinished()
        assertTrue(WorkoutDatabase(workout).loadDates().contains(CalendarDay.today()))
    }

    @Test
    fun getReadyThenEachExerciseWithARestBeforeEachNextOneThenTheFinish() {
        // Halfway through get-ready: the button is hidden and the message names the first exercise
        // in capitals.
        idle(rest / 2)
        assertEquals(View.INVISIBLE, button().visibility)
        assertEquals("${workout.getString(R.string.getready_txt)}${names[0]}".toUpperCase(), message())
        for (i in names.indices) {
            // Moves from the middle of a rest to the middle of exercise i; with a rest of 10 and
            // exercises of 30 this is second 25, inside 10–40, and the next step reaches 45,
            // inside the rest from 40 to 50.
            idle(rest / 2 + medium / 2)
            assertEquals(names[i], title())
            assertEquals(workout.getString(R.string.btn_done), button().text.toString())
            assertEquals(R.raw.start, sound())
            idle(medium / 2 + rest / 2)
            // The last exercise has no rest after it and goes straight to the finish screen.
            if (i == names.size - 1) break
            assertEquals(workout.getString(R.string.rest_txt), title())
            assertEquals(workout.getString(R.string.btn_skip), button().text.toString())
            assertTrue(message().endsWith(names[i + 1].toUpperCase()))
            assertEquals(R.raw.stop, sound())
        }
        assertFinished()
    }

    @Test
    fun doneEndsAnExerciseEarlyAndSkipEndsARest() {
        // One second into the first exercise.
        idle(rest + 1)
        button().performClick()
        assertEquals(workout.getString(R.string.rest_txt), title())
        // The countdown shows the full rest right after Done, so the rest starts from its
        // beginning rather than from time left over.
        assertEquals(rest.toInt(), count())
        button().performClick()
        assertEquals(names[1], title())
        // the exercise reached by Skip still ends in a rest when its time runs out
        idle(medium + 1)
        assertEquals(workout.getString(R.string.rest_txt), title())
        // Each press ends the current phase early, until the finish title appears.
        while (title() != workout.getString(R.string.excom_txt)) button().performClick()
        assertFinished()
    }

    private fun stopDialogButton(which: Int) {
        workout.findViewById<View>(R.id.back_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun backDuringTheWorkoutAsksFirstNoStaysAndYesStops() {
        idle(rest + 1)
        stopDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(workout.isFinishing)
        val left = count()
        idle(1)
        // After No the countdown goes on, one second per second.
        assertEquals(left - 1, count())
        stopDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(workout.isFinishing)
        idle(2)
        // After Yes the activity finishes and the countdown stops: two more seconds leave it
        // unchanged.
        assertEquals(left - 1, count())
    }

    @Test
    fun aWorkoutClosedMidwayStopsItsTimer() {
        // A second workout beside the one from startWorkout; both timers run on the same looper.
        val closed = Robolectric.buildActivity(ExerciseActivity::class.java).setup()
        idle(rest + 1)
        closed.pause().stop().destroy()
        idle(rest + names.size * (medium + rest))
        // Destroying it in the first exercise must stop its timer, or the title would have moved
        // on through the whole workout.
        assertEquals(names[0], closed.get().findViewById<TextView>(R.id.action_title).text.toString())
    }

    @Test
    fun theFinishScreenLeadsHomeRestartsOrOpensTheReminderSettings() {
        idle(rest + names.size * (medium + rest))
        workout.click(workout.getString(R.string.setrem_txt))
        // Set reminder on the finish screen opens the settings in DetailActivity with the reminder
        // switch shown.
        val settings = openNext(workout, DetailActivity::class.java)
        assertEquals(settings.getString(R.string.settings_txt), settings.findViewById<TextView>(R.id.action_title).text)
        assertTrue(settings.findViewById<View>(R.id.reminder_switch).isShown)

        button().performClick()
        // Only the started intent's class is checked here.
        openNext(workout, MainActivity::class.java)

        workout.click(workout.getString(R.string.restart_txt))
        // Restart goes back to get-ready, naming the first exercise and hiding the end buttons.
        idle(1)
        assertEquals(names[0], title())
        assertEquals(View.GONE, workout.findViewById<View>(R.id.end_btn).visibility)
        idle(rest)
        // After one more rest the first exercise is running again.
        assertEquals(workout.getString(R.string.btn_done), button().text.toString())
    }
}
