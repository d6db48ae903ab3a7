package com.welvavio.exercise

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.b_2
import com.prolificinteractive.materialcalendarview.i
import com.prolificinteractive.materialcalendarview.j
import kotlinx.android.synthetic.main.activity_my_exercise.*
import java.text.SimpleDateFormat

class MyExerciseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_exercise)
        MainActivity.ActionBarHelper.setupToolbar(this, "History", R.drawable.history)
        AdManager.initialize(this)
        calendar.setSelectedDate(b_2.ˊ());
        //For showing only one day is selected
        calendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        // loadDates closes the helper when it finishes, so this instance is used for that one call
        // only.
        val workoutDatabase = WorkoutDatabase(this)
        val listOfDates: ArrayList<b_2> = workoutDatabase.loadDates()
        (0 .. listOfDates.size - 1).forEach {
            Log.e("called",
                    SimpleDateFormat("dd/MM/yyyy").format(listOfDates[it].ʻ().getTimeInMillis()))
        }


        // Every date returned by loadDates gets marked on the calendar.
        calendar.ˊ(CalendarDecorator(listOfDates))
    }

    //Marks every stored workout day with a red dot
    class CalendarDecorator(val dates: ArrayList<b_2>): i {
        /**
         * The list is searched once per day drawn, so cost grows with the number of stored
         * workouts.
         */
        override fun ˊ(day: b_2?) = dates.contains(day)

        override fun ˊ(dayView: j?) {
            dayView?.ˊ(com.prolificinteractive.materialcalendarview.b.a_2(5f, Color.RED))

        }
    }

    override fun onBackPressed() {
        // Goes through the interstitial that initialize set up in onCreate before leaving.
        AdManager.interstitialAd.ˋ()
        super.onBackPressed()
    }
}
