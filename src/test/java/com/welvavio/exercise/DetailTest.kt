/*
 * Robolectric tests for the three screens DetailActivity shows (the BMI calculator, the exercise
 * list with its details, and the settings with reminders), each reached by clicking its label on a
 * freshly built home screen. The class holds the application's SharedPreferences and a shadow of
 * its AlarmManager, so the tests read back what a screen saved and scheduled instead of looking
 * inside the activity. The reminder tests follow an alarm to its end by firing its PendingIntent
 * and reading the notification that gets posted. The last test presses the toolbar back button on
 * every inner screen and checks that only the sixth press shows the interstitial; that count only
 * holds after resetAdCounter, because AdManager outlives each test.
 */
package com.welvavio.exercise

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE)
    /**
     * Its scheduledAlarms list is what the settings screen registered; it empties when alarms are
     * cancelled.
     */
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * The calculator, the list and the settings all open in DetailActivity, so the tests tell them
     * apart by the toolbar title.
     */
    private fun openFromHome(label: Int) = openFromHome(label, DetailActivity::class.java)

    private fun DetailActivity.title() = findViewById<TextView>(R.id.action_title).text.toString()

    /**
     * Fills the form, presses Calculate and returns the result text. Inches is only typed when
     * given, for the US layout, where the first field takes feet: "5" and "10" mean 5 ft 10 in.
     */
    private fun DetailActivity.bmi(height: String, weight: String, inches: String? = null): String {
        findViewById<EditText>(R.id.bmi_height_cm).setText(height)
        inches?.let { findViewById<EditText>(R.id.bmi_height_inch).setText(it) }
        findViewById<EditText>(R.id.bmi_weight).setText(weight)
        click(getString(R.string.calculate_txt))
        return findViewById<TextView>(R.id.bmi_result).text.toString()
    }

    @Test
    fun bmiInMetricAndUsUnitsGivesTheValueItsCategoryAndAdvice() {
        val screen = openFromHome(R.string.calc_txt)
        assertEquals(screen.getString(R.string.calc_txt), screen.title())
        // 70 kg over 1.75 m squared (3.0625) is 22.857, shown rounded to two decimals as 22.86 and
        // followed by its category on a new line.
        assertEquals("${screen.getString(R.string.yourbmi_txt)}22.86\n${screen.getString(R.string.normal_txt)}",
                screen.bmi("175", "70"))
        assertEquals(screen.getString(R.string.goodsh_txt), screen.findViewById<TextView>(R.id.result_details).text)

        screen.findViewById<View>(R.id.rb_us_unit).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.bmi_height_inch).visibility)
        assertEquals(screen.getString(R.string.weight_txt), screen.findViewById<TextView>(R.id.lbl_weight).text)
        // 5 ft 10 in is 70 in (1.778 m) and 210 lb is 95.25 kg, which gives 30.13. That is just
        // above the overweight bound of 30, so the category is obese.
        assertEquals("${screen.getString(R.string.yourbmi_txt)}30.13\n${screen.getString(R.string.obese_txt)}",
                screen.bmi("5", "210", "10"))
    }

    @Test
    fun bmiCategoriesAtTheirBoundariesAndAToastOnAnEmptyField() {
        val screen = openFromHome(R.string.calc_txt)
        // 100 cm makes the BMI equal to the weight
        for ((bmi, category) in listOf("18.5" to R.string.uw_txt, "25" to R.string.normal_txt,
                "30" to R.string.ow_txt, "35" to R.string.obese_txt, "40" to R.string.sobese_txt,
                "40.01" to R.string.vsobese_txt))
            // Each weight is a category's upper bound, so every category includes its bound: 25 is
            // still normal, 30 is still overweight, and only 40.01 passes severely obese.
            assertTrue(bmi, screen.bmi("100", bmi).endsWith("\n" + screen.getString(category)))

        screen.findViewById<View>(R.id.rb_us_unit).performClick()
        // The inch field was never filled, so the US form rejects the input: the last result is
        // cleared to an empty string and an invalid-value toast appears.
        assertEquals("", screen.bmi("5", "150"))
        assertEquals(screen.getString(R.string.invval_txt), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theListShowsEveryExerciseAndATapOpensThatExercisesDetails() {
        val list = openFromHome(R.string.exerl_txt)
        val rows = list.findViewById<RecyclerView>(R.id.exe_list)
        val names = context.resources.getStringArray(R.array.exe_names)
        // childCount counts only laid-out rows, so this holds only while the whole list fits on
        // the test screen.
        assertEquals(names.size, rows.childCount)
        for (i in names.indices) {
            assertEquals(names[i], rows.getChildAt(i).findViewById<TextView>(R.id.list_txt).text)
            assertNotNull(rows.getChildAt(i).findViewById<ImageView>(R.id.list_img).drawable)
        }
        // Tapping row 1 rather than row 0 shows that the position reaches the details screen
        // through the intent: the title, the text and the header must all be entry 1.
        rows.getChildAt(1).performClick()
        val details = openNext(list, DetailActivity::class.java)
        assertEquals(names[1], details.title())
        assertEquals(context.resources.getStringArray(R.array.exe_details)[1],
                details.findViewById<TextView>(R.id.exedetail_text).text)
        assertEquals(ExerciseActivity.loadBitmap(context, 1),
                (details.findViewById<ImageView>(R.id.exedetail_header).drawable as BitmapDrawable).bitmap)
    }

    /**
     * Calendar numbers the days SUNDAY=1 to SATURDAY=7, so child day-1 means the group's
     * checkboxes run Sunday first.
     */
    private fun DetailActivity.weekDay(day: Int) =
            findViewById<LinearLayout>(R.id.week_day_group).getChildAt(day - 1) as CheckBox

    /**
     * Every alarm must fire at hour:minute and repeat weekly. Their weekdays are then sorted and
     * compared with days, so callers pass days in ascending order, and an extra or a missing alarm
     * fails the match.
     */
    private fun assertAlarmsAt(hour: Int, minute: Int, vararg days: Int) {
        assertEquals(days.toList(), alarms.scheduledAlarms.map {
            // triggerAtTime is read back in the default time zone, the same one the hour and
            // minute are checked in.
            val at = Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY))
            assertEquals(minute, at.get(Calendar.MINUTE))
            assertEquals(AlarmManager.INTERVAL_DAY * 7, it.interval)
            at.get(Calendar.DAY_OF_WEEK)
        }.sorted())
    }

    @Test
    fun settingsSaveAsTheyChangeAndSetReminderSchedulesEachCheckedDayUntilSwitchedOff() {
        val screen = openFromHome(R.string.settings_txt)
        assertEquals(screen.getString(R.string.settings_txt), screen.title())
        // The saved difficulty matches the child's position here (2) and in the restore test (0).
        screen.findViewById<RadioGroup>(R.id.difficulty).getChildAt(2).performClick()
        assertEquals(2, prefs.getInt(screen.getString(R.string.pref_difficulty), -1))
        screen.findViewById<Switch>(R.id.sound_switch).performClick()
        // The fallback is true, so this passes only if the switch really wrote false.
        assertFalse(prefs.getBoolean(screen.getString(R.string.pref_sound), true))

        screen.findViewById<Switch>(R.id.reminder_switch).performClick()
        assertTrue(screen.findViewById<View>(R.id.reminder_container).isShown)
        screen.findViewById<TimePicker>(R.id.reminder_time).apply { hour = 7; minute = 30 }
        screen.weekDay(Calendar.MONDAY).performClick()
        screen.weekDay(Calendar.THURSDAY).performClick()
        screen.click(screen.getString(R.string.setrem_txt))
        assertAlarmsAt(7, 30, Calendar.MONDAY, Calendar.THURSDAY)
        // Days are saved as Calendar numbers, each followed by a comma: Monday 2 and Thursday 5
        // give "2,5,".
        assertEquals("2,5,", prefs.getString(screen.getString(R.string.pref_days), null))
        assertEquals(screen.getString(R.string.remset_txt), ShadowToast.getTextOfLatestToast())

        // Switching off does more than save false: it cancels every alarm, unchecks the days and
        // removes the days key.
        screen.findViewById<Switch>(R.id.reminder_switch).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(screen.weekDay(Calendar.MONDAY).isChecked)
        assertNull(prefs.getString(screen.getString(R.string.pref_days), null))
        assertFalse(prefs.getBoolean(screen.getString(R.string.pref_reminder), true))

        // Switched back on, no day starts checked, so Friday alone is saved as "6,".
        screen.findViewById<Switch>(R.id.reminder_switch).performClick()
        screen.weekDay(Calendar.FRIDAY).performClick()
        screen.click(screen.getString(R.string.setrem_txt))
        assertEquals("6,", prefs.getString(screen.getString(R.string.pref_days), null))
    }

    @Test
    fun settingsRestoreTheSavedChoicesAndAnUntouchedPickerKeepsTheSavedTime() {
        // Saved before the screen opens, so onCreate has to restore them: difficulty 0, sound off,
        // reminder on, Tuesday (3) and Saturday (7), at 6:15.
        prefs.edit().putInt(context.getString(R.string.pref_difficulty), 0)
                .putBoolean(context.getString(R.string.pref_sound), false)
                .putBoolean(context.getString(R.string.pref_reminder), true)
                .putString(context.getString(R.string.pref_days), "3,7,")
                .putInt("pref_hour", 6).putInt("pref_minute", 15).apply()
        val screen = openFromHome(R.string.settings_txt)
        assertTrue((screen.findViewById<RadioGroup>(R.id.difficulty).getChildAt(0) as RadioButton).isChecked)
        assertFalse(screen.findViewById<Switch>(R.id.sound_switch).isChecked)
        assertTrue(screen.findViewById<View>(R.id.reminder_container).isShown)
        assertEquals(listOf(Calendar.TUESDAY, Calendar.SATURDAY), (1..7).filter { screen.weekDay(it).isChecked })
        // The picker is left alone, so the alarms can only come out at 6:15 if the saved time is
        // restored.
        screen.click(screen.getString(R.string.setrem_txt))
        assertAlarmsAt(6, 15, Calendar.TUESDAY, Calendar.SATURDAY)
        // Unchecking Saturday and setting again leaves only Tuesday's alarm, so a new set replaces
        // the earlier alarms instead of adding to them.
        screen.weekDay(Calendar.SATURDAY).performClick()
        screen.click(screen.getString(R.string.setrem_txt))
        assertAlarmsAt(6, 15, Calendar.TUESDAY)
    }

    @Test
    fun theReminderAlarmPostsANotificationThatOpensTheApp() {
        val screen = openFromHome(R.string.settings_txt)
        screen.findViewById<Switch>(R.id.reminder_switch).performClick()
        screen.weekDay(Calendar.FRIDAY).performClick()
        screen.click(screen.getString(R.string.setrem_txt))
        // The shadow AlarmManager never fires an alarm by itself, so its PendingIntent is sent by
        // hand; idle() then runs the receiver it targets.
        alarms.scheduledAlarms.single().operation!!.send()
        idle()
        val notification = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .allNotifications.single()
        assertEquals(context.getString(R.string.reminder_msg), shadowOf(notification).contentText)
        // The notification's content intent must start MainActivity.
        assertEquals(MainActivity::class.java.name,
                shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun theToolbarBackButtonLeavesEveryInnerScreenAndTheSixthBackShowsAnAd() {
        // AdManager keeps its count across tests, so the sixth press is only the sixth after a
        // reset.
        resetAdCounter()
        val list = openFromHome(R.string.exerl_txt)
        list.findViewById<RecyclerView>(R.id.exe_list).getChildAt(0).performClick()
        // The list comes first because the details screen is opened from its row 0 tap.
        val screens = listOf(list, openNext(list, DetailActivity::class.java), openFromHome(R.string.settings_txt),
                openFromHome(R.string.calc_txt), openFromHome(R.string.settings_txt), openFromHome(R.string.calc_txt))
        screens.forEachIndexed { i, screen ->
            screen.findViewById<View>(R.id.back_btn).performClick()
            assertTrue(screen.isFinishing)
            // No idle runs inside the loop, so an ad shown at any press stays unloaded; the check
            // therefore proves that presses one to five show nothing and the sixth does.
            assertEquals(i == 5, !AdManager.interstitialAd.isLoaded)
        }

        val history = openFromHome(R.string.history_txt, MyExerciseActivity::class.java)
        history.findViewById<View>(R.id.back_btn).performClick()
        assertFalse(AdManager.interstitialAd.isLoaded) // shown as it closes
        assertTrue(history.isFinishing)
    }
}
