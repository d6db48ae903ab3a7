/*
 * Shows one of four screens in a single activity, chosen by the integer "type" extra: settings, a
 * BMI calculator, the exercise list, or one exercise's details. onCreate inflates the matching
 * layout into the container, runs that screen's setup method, and then sets up the toolbar with
 * the chosen title and icon. The settings screen saves difficulty, sound, reminder time and
 * weekdays to SharedPreferences, and schedules one weekly AlarmManager alarm per checked weekday,
 * using the weekday number as the request code so that turning reminders off can find and cancel
 * those alarms. Every view lookup goes through findCachedView.
 */
package com.welvavio.exercise

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import java.util.Calendar
import java.util.HashMap

class DetailActivity : AppCompatActivity() {

    /**
     * Values for the "type" extra that onCreate switches on, plus the extra key that selects an
     * index into the exercise name and detail arrays.
     */
    companion object Constants {
        val settingsType = 1
        val bmiType = 2
        val exerciseListType = 3
        val exerciseDetailsType = 4

        val detailsPositionKey = "details_position"
    }

    /**
     * The layout inflated for the current screen type, assigned in exactly one onCreate branch.
     */
    lateinit var view: View

    /**
     * Comma-terminated list of checked weekday numbers, rebuilt by setReminder on each call.
     */
    var selectedDays = ""

    /**
     * Mirrors the picker's hour and minute, because setReminder and scheduleAlarm read these
     * fields, not the TimePicker.
     */
    private var hour: Int = 0
    private var minute: Int = 0

    private val viewCache = HashMap<Int, View>()
    /**
     * prefs and manager are assigned only in initSettings, so setReminder, saveDifficulty and
     * scheduleAlarm need the settings screen to have been set up first; otherwise reading them
     * throws.
     */
    lateinit var prefs: SharedPreferences
    lateinit var manager: AlarmManager

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // A missing extra gives the BMI screen. A value matching no branch leaves the container
        // empty, with the settings title and icon.
        val detailType = intent.getIntExtra("type", bmiType)

        var title = getString(R.string.settings_txt)
        var resourceId: Int = R.drawable.settings
        if (detailType == settingsType) {
            // Inflating against the container without attaching lets the root's layout params
            // resolve against it; addView on the next line then attaches it.
            view = LayoutInflater.from(this).inflate(R.layout.settings,
                findCachedView(R.id.container), false)
            findCachedView<RelativeLayout>(R.id.container).addView(view)
            initSettings()

        } else if (detailType == bmiType) {
            view = LayoutInflater.from(this).inflate(R.layout.bmi_calculator,
                findCachedView(R.id.container), false)
            title = getString(R.string.calc_txt)
            resourceId = R.drawable.bmi
            findCachedView<RelativeLayout>(R.id.container).addView(view)
            setupBmiUnits()

        } else if (detailType == exerciseListType) {
            view = LayoutInflater.from(this).
                inflate(R.layout.exercise_list, findCachedView(R.id.container), false)
            title = getString(R.string.exerl_txt)
            resourceId = R.drawable.exercises
            findCachedView<RelativeLayout>(R.id.container).addView(view)
            setupExerciseList()

        } else if (detailType == exerciseDetailsType) {
            view = LayoutInflater.from(this).inflate(R.layout.exercise_details,
                    findCachedView(R.id.container), false)
            // Uses the same position extra that showExerciseDetails uses, so the title matches the
            // text and image shown. This is the only branch that passes no drawable id.
            title = resources.getStringArray(R.array.exe_names)[intent.getIntExtra(detailsPositionKey, 0)]
            resourceId = -1
            findCachedView<RelativeLayout>(R.id.container).addView(view)
            showExerciseDetails()

        }

        // Runs after the branches so it gets the title and resourceId they chose.
        MainActivity.ActionBarHelper.setupToolbar(this, title, resourceId)

        AdManager.initialize(this)
    }

    private fun setupBmiUnits() {
        findCachedView<RadioGroup>(R.id.rg_units).
            setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    if (group.checkedRadioButtonId == R.id.rb_us_unit){
                        findCachedView<EditText>(R.id.bmi_height_cm).hint = getString(R.string.feet_txt)
                        findCachedView<TextView>(R.id.lbl_height).text = getString(R.string.height_txt)
                        findCachedView<TextView>(R.id.lbl_weight).text = getString(R.string.weight_txt)
                        findCachedView<EditText>(R.id.bmi_height_inch).visibility = View.VISIBLE
                        findCachedView<EditText>(R.id.bmi_height_inch).text = null

                    } else {
                        findCachedView<EditText>(R.id.bmi_height_cm).hint = null
                        findCachedView<TextView>(R.id.lbl_height).text = getString(R.string.height2_txt)
                        findCachedView<TextView>(R.id.lbl_weight).text = getString(R.string.weight2_txt)
                        findCachedView<EditText>(R.id.bmi_height_inch).visibility = View.GONE
                        // The hidden inch field is set to "0" so that calculateBmi's non-empty
                        // check passes in metric mode and adds nothing to the height.
                        findCachedView<EditText>(R.id.bmi_height_inch).setText("0")
                    }
                    // Inputs and results are cleared on every unit switch, so numbers typed in one
                    // unit system are never read in the other.
                    findCachedView<EditText>(R.id.bmi_height_cm).text = null
                    findCachedView<EditText>(R.id.bmi_weight).text = null
                    findCachedView<TextView>(R.id.bmi_result).text = null
                    findCachedView<TextView>(R.id.result_details).text = null
                }
            })
    }

    private fun showExerciseDetails() {

        val position = intent.getIntExtra(DetailActivity.detailsPositionKey, 0)
        // Position indexes both exe_details and the bitmap loader, so it must be valid for both.
        val details = resources.getStringArray(R.array.exe_details)[position]

        findCachedView<ImageView>(R.id.exedetail_header).
            setImageBitmap(ExerciseActivity.loadBitmap(this, position))
        findCachedView<TextView>(R.id.exedetail_text).text = details
    }

    private fun setupExerciseList() {
        findCachedView<RecyclerView>(R.id.exe_list).
            adapter = ExerciseListAdapter(this)
        findCachedView<RecyclerView>(R.id.exe_list).
            addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    private fun initSettings() {
        prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE)
        manager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // The stored value is a child index, 0 to 2, with 1 (the second button) as the default.
        // The button is checked before the listener is attached, so restoring it does not save it
        // again.
        val prefIndex = prefs.getInt(getString(R.string.pref_difficulty), 1)
        (findCachedView<RadioGroup>(R.id.difficulty)
                .getChildAt(prefIndex) as RadioButton).isChecked = true
        findCachedView<RadioGroup>(R.id.difficulty).
                setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                val radioBtn = group!!.findViewById<RadioButton>(checkedId)
                // Maps by the button's label, so a button whose text matches none of the three
                // strings saves nothing.
                val key = radioBtn.text.toString()
                if (key == getString(R.string.easy_txt))
                    saveDifficulty(0)
                else if (key == getString(R.string.medium_txt))
                    saveDifficulty(1)
                else if (key == getString(R.string.hard_txt))
                    saveDifficulty(2)
            }
        })

        // Restored before its listener is attached, for the same reason as difficulty.
        findCachedView<Switch>(R.id.sound_switch).
                isChecked = prefs.getBoolean(getString(R.string.pref_sound), true)
        findCachedView<Switch>(R.id.sound_switch).
                setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                prefs.edit().putBoolean(getString(R.string.pref_sound), checked).apply()
            }
        })

        val calendar = Calendar.getInstance()
        // Defaults to the current time, so a first visit shows the time right now.
        val prefHour = prefs.getInt("pref_hour", calendar.get(Calendar.HOUR_OF_DAY))
        val prefMinute = prefs.getInt("pref_minute", calendar.get(Calendar.MINUTE))
        // API 23 added the hour and minute setters; older versions use currentHour and
        // currentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            findCachedView<TimePicker>(R.id.reminder_time).hour = prefHour
            findCachedView<TimePicker>(R.id.reminder_time).minute = prefMinute
        }
        else{
            findCachedView<TimePicker>(R.id.reminder_time).currentHour = prefHour
            findCachedView<TimePicker>(R.id.reminder_time).currentMinute = prefMinute
        }
        hour = prefHour
        minute = prefMinute

        val prefDays = prefs.getString(getString(R.string.pref_days), null)

        if (prefDays != null){
            // setReminder stores days like "1,3,", which splits into ["1","3",""]. The loop stops
            // at size-2 to skip the last, empty item, and day d checks child d-1.
            val daysList = prefDays.split(",")
            for (day in 0..daysList.size-2)
                (findCachedView<LinearLayout>(R.id.week_day_group).
                        getChildAt(daysList[day].toInt()-1) as CheckBox).isChecked = true
        }
        val reminderSwitch = findCachedView<Switch>(R.id.reminder_switch)
        // Attached before the switch is restored below, so if restoring changes the checked state,
        // the container's visibility follows it.
        reminderSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
                if (checked){
                    findCachedView<LinearLayout>(R.id.reminder_container).visibility = View.VISIBLE
                } else {
                    findCachedView<LinearLayout>(R.id.reminder_container).visibility = View.GONE
                    // Read now, so days saved by setReminder on this visit are cancelled too.
                    val prefDays = prefs.getString(getString(R.string.pref_days), null)
                    if (prefDays != null){
                        val daysList = prefDays.split(",")
                        for (day in 0..daysList.size-2){
                            // The request code and target class match those used in setReminder.
                            // PendingIntent matching ignores extras, so this finds the alarm
                            // scheduled for that day.
                            val pi = PendingIntent.getBroadcast(this@DetailActivity, daysList[day].toInt(),
                                    Intent(this@DetailActivity, ReminderBroadcast::class.java), PendingIntent.FLAG_ONE_SHOT)
                            manager.cancel(pi)
                            (findCachedView<LinearLayout>(R.id.week_day_group).
                                    getChildAt(daysList[day].toInt()-1) as CheckBox).isChecked = false
                        }
                        // Clearing the stored days means the next visit restores no checked boxes.
                        prefs.edit().putBoolean(getString(R.string.pref_reminder), false).
                                putString(getString(R.string.pref_days), null).apply()
                    }
                }
                // Runs whether the switch is on or off, so the stored flag always follows the
                // switch.
                prefs.edit().putBoolean(getString(R.string.pref_reminder), checked).apply()
            }
        })

        findCachedView<Switch>(R.id.reminder_switch).
                isChecked = prefs.getBoolean(getString(R.string.pref_reminder), false)
        findCachedView<TimePicker>(R.id.reminder_time).
                setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener{
            override fun onTimeChanged(timePicker: TimePicker, hours: Int, minutes: Int) {
                hour = hours
                minute = minutes
            }
        })
    }

    /**
     * Click handler for setting the reminder. It schedules an alarm for each checked weekday and
     * cancels the alarm for each unchecked one, then saves the time and the day list.
     */
    fun setReminder(view: View){

        val intent = Intent(this, ReminderBroadcast::class.java)

        prefs.edit().putBoolean(getString(R.string.pref_reminder), true).apply()
        selectedDays = ""

        for (day in 0..findCachedView<LinearLayout>(R.id.week_day_group).childCount-1){
            val weekDay = findCachedView<LinearLayout>(R.id.week_day_group).getChildAt(day) as CheckBox
            if (weekDay.isChecked){
                // For example, with children 0 and 2 checked, the list becomes "1,3,".
                selectedDays += "${day+1},"
                intent.putExtra("day", day+1)
                // Each day gets its own request code, so up to seven alarms can exist at once.
                // Scheduling again with the same request code and target replaces that day's
                // earlier alarm.
                val pi = PendingIntent.getBroadcast(this, day+1, intent, PendingIntent.FLAG_ONE_SHOT)

                scheduleAlarm(pi, day+1)
            } else {
                // A day unchecked since an earlier Set reminder loses its alarm.
                manager.cancel(PendingIntent.getBroadcast(this, day+1, intent, PendingIntent.FLAG_ONE_SHOT))
            }
        }

        // The time is saved only here, so picker changes not followed by this call are lost when
        // the screen is reopened.
        prefs.edit().putInt("pref_hour", hour).
                putInt("pref_minute", minute).
                putString(getString(R.string.pref_days), selectedDays).apply()

        Toast.makeText(this, getString(R.string.remset_txt), Toast.LENGTH_SHORT).show()
    }
    fun scheduleAlarm(pd: PendingIntent, day: Int){
        val calendar = Calendar.getInstance()
        // The day is used as Calendar.DAY_OF_WEEK, where 1 is Sunday. For example, day 3 at 7:30
        // gives Tuesday 07:30:00.000 of the calendar's current week.
        calendar.set(Calendar.DAY_OF_WEEK, day)
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // RTC does not wake the device; an alarm that comes due while it sleeps is delivered when
        // it next wakes. After the first trigger, the alarm repeats every week.
        manager.setRepeating(AlarmManager.RTC, calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY * 7, pd)
    }
    /**
     * Stores 0, 1 or 2, the same child index initSettings uses to restore the checked button.
     */
    fun saveDifficulty(difficulty: Int){
        prefs.edit().putInt(getString(R.string.pref_difficulty), difficulty).apply()
    }

    /**
     * Click handler for the calculation. All three fields must be non-empty; otherwise a toast is
     * shown and nothing is computed.
     */
    fun calculateBmi(view: View){

        if (!TextUtils.isEmpty(findCachedView<EditText>(R.id.bmi_weight).text) &&
            !TextUtils.isEmpty(findCachedView<EditText>(R.id.bmi_height_cm).text) &&
            !TextUtils.isEmpty(findCachedView<EditText>(R.id.bmi_height_inch).text)) {

            val mass = findCachedView<EditText>(R.id.bmi_weight).text.toString().toDouble()
            var height = findCachedView<EditText>(R.id.bmi_height_cm).text.toString().toDouble()
            var bmi: Double

            if (findCachedView<RadioGroup>(R.id.rg_units).checkedRadioButtonId == R.id.rb_us_unit) {
                val heightInch = findCachedView<EditText>(R.id.bmi_height_inch).
                                    text.toString().toDouble()
                // US units use inches and pounds. For example, 5 ft 10 in is 70 in, and 154 lb
                // gives 703*154/4900 ≈ 22.09.
                height = height*12 + heightInch
                bmi = 703 * mass / (height*height)
            } else
                bmi = 10000 * mass / (height*height)

            val info_advice = bmiAdvice(bmi)
            // The value is formatted with the default locale, so the decimal separator can be a
            // comma.
            findCachedView<TextView>(R.id.bmi_result).text =
                    "${getString(R.string.yourbmi_txt)}${String.format("%.2f", bmi)}\n${info_advice[0]}"
            findCachedView<TextView>(R.id.result_details).text = info_advice[1]
        }
        else
            Toast.makeText(this, getString(R.string.invval_txt),
                    Toast.LENGTH_SHORT).show()
    }
    /**
     * Returns the category label first and the advice second. The ranges share their end points,
     * and the first matching branch wins: 18.5 is underweight, 25.0 is normal, 30.0 is overweight,
     * 35.0 is obese, and only values above 40.0 reach the last branch.
     */
    private fun bmiAdvice(BMI: Double): Array<String> {
        return when {
            BMI <= 18.5 -> arrayOf(getString(R.string.uw_txt), getString(R.string.eatmore_txt))
            BMI in 18.5..25.0 -> arrayOf(getString(R.string.normal_txt), getString(R.string.goodsh_txt))
            BMI in 25.0..30.0 -> arrayOf(getString(R.string.ow_txt), getString(R.string.wrkm_txt))
            BMI in 30.0..35.0 -> arrayOf(getString(R.string.obese_txt), getString(R.string.wrkm_txt))
            BMI in 35.0..40.0 -> arrayOf(getString(R.string.sobese_txt), getString(R.string.danger_txt))
            else -> arrayOf(getString(R.string.vsobese_txt), getString(R.string.danger_txt))
        }
    }
    override fun onBackPressed() {
        // Called before super, so it runs while the activity is still in the foreground.
        AdManager.countAndShow()
        super.onBackPressed()
    }

    // Looks up a view once and keeps it for later calls with the same id
    fun <T: View> findCachedView(id: Int): T =
        viewCache.getOrPut(id){
            findViewById(id)
        } as T
}
