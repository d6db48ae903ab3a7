/*
 * Shows the workout history screen: a single-selection calendar opened on today, with a red dot on
 * each day read from WorkoutDatabase. Dates are loaded once in onCreate and logged one per line as
 * dd/MM/yyyy. They are then handed to CalendarDecorator, which the calendar asks about each day it
 * draws. Pressing back shows the interstitial ad before the usual back handling.
 */
package com.welvavio.exercise

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import java.text.SimpleDateFormat

class MyExerciseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_exercise)
        MainActivity.ActionBarHelper.setupToolbar(this, "History", R.drawable.history)
        // Rebuilds the shared ad with this activity, so interstitialAd is set before onBackPressed
        // below calls show().
        AdManager.initialize(this)
        val calendar = findViewById<MaterialCalendarView>(R.id.calendar)
        calendar.setSelectedDate(CalendarDay.today());
        //For showing only one day is selected
        calendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        val workoutDatabase = WorkoutDatabase(this)
        val listOfDates: ArrayList<CalendarDay> = workoutDatabase.loadDates()
        (0 .. listOfDates.size - 1).forEach {
            Log.e("called",
                    SimpleDateFormat("dd/MM/yyyy").format(listOfDates[it].calendar.timeInMillis))
        }


        calendar.addDecorator(CalendarDecorator(listOfDates))
    }

    //Marks every stored workout day with a red dot
    class CalendarDecorator(val dates: ArrayList<CalendarDay>): DayViewDecorator {
        /**
         * Matching uses CalendarDay equality through contains, which scans the whole dates list
         * for each day drawn.
         */
        override fun shouldDecorate(day: CalendarDay?) = dates.contains(day)

        override fun decorate(dayView: DayViewFacade?) {
            dayView?.addSpan(DotSpan(5f, Color.RED))

        }
    }

    override fun onBackPressed() {
        AdManager.interstitialAd.show()
        super.onBackPressed()
    }
}
