package com.welvavio.exercise

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.appevents.AppEventsLogger

/**
 * Home screen. Each navigation button goes through AdManager, so an interstitial may appear before
 * the next screen opens.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Every screen calls this, which replaces the shared interstitial with one created for the
        // current activity and starts loading it.
        AdManager.initialize(this)
        AppEventsLogger.activateApp(this)
    }

    /**
     * Shows an ad, if one is loaded, before moving to ExerciseActivity.
     */
    fun startExercise(view: View) {
        AdManager.showAdThenStart(
                Intent(this, ExerciseActivity::class.java), this)
    }

    /**
     * Shows an ad, if one is loaded, before moving to MyExerciseActivity.
     */
    fun myExercise(view: View) {
        AdManager.showAdThenStart(
                Intent(this, MyExerciseActivity::class.java), this)
    }

    /**
     * Tag "bmi" or "list" picks the detail type. Any other tag, including none (a null tag matches
     * neither), opens settingsType.
     */
    fun secondryOptions(view: View) {
        //Determine type to open in DetailActivity
        var type = DetailActivity.settingsType
        //view.getTag() will give you that type name
        when (view.tag?.toString()) {
            "bmi" -> type = DetailActivity.bmiType
            "list" -> type = DetailActivity.exerciseListType
        }
        //now move user to DetailActivity with the suitable type
        AdManager.showAdThenStart(Intent(this, DetailActivity::class.java)
                .putExtra("type", type), this)
    }

    //Work to be done when back key is pressed
    override fun onBackPressed() {
        // Show dialog

        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.quit_txt))
            setMessage(getString(R.string.reallyq_txt))
            setPositiveButton(getString(R.string.rate_txt), object: DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    di.cancel()

                    // Runs the rate view's own click handler before the app closes.
                    findViewById<ImageView>(R.id.rate).performClick()
                    // finishAffinity closes this and every activity below it in the task, so
                    // quitting leaves the app instead of returning to an earlier screen.
                    finishAffinity()
                }
            })
            setNegativeButton(getString(R.string.yes_txt),
                    object: DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, which: Int) {
                            di.cancel()
                            finishAffinity()
                        }
                    })
            show()
        }

    }

    //Work to be done to handle option layout clicks
    fun shareOptions(v: View) {
        when(v.id) {
            R.id.more -> startActivity(Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://play.google.com/store/apps/developer?id=" +
                    getString(R.string.MORE_APP_LINK))))
            R.id.rate -> {
                //Intent to launch play store to rate application
                val intent = Intent( Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=" +
                        packageName))

                // verify it resolves
                val resolveInfo = packageManager.resolveActivity(intent, 0)
                // resolveActivity returns null when no installed app handles the link. Starting it
                // anyway would throw ActivityNotFoundException.
                val isIntentSafe = resolveInfo != null

                // start an activity if it's safe
                if (isIntentSafe) {
                    startActivity(intent)
                }
            }
            R.id.share -> startActivity( Intent( Intent.ACTION_SEND)
                .putExtra( Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName")
                .setType("text/plain"))
        }

    }

    /**
     * Callers reach this as MainActivity.ActionBarHelper.setupToolbar.
     */
    companion object ActionBarHelper {
        fun setupToolbar(activity: Activity, title: String, imageRes: Int) {
            //Set listener and other values for back button in action bar
            activity.findViewById<ImageView>(R.id.back_btn).setOnClickListener(
                    BackButtonListener(activity))
            activity.findViewById<TextView>(R.id.action_title).text = title

            // Pass -1 for no image. The view is then shrunk to 1 pixel wide rather than removed,
            // and requestLayout makes the new width take effect.
            if(imageRes != -1 ) {
                activity.findViewById<ImageView>(R.id.action_img).setImageResource(imageRes)
            } else {
                activity.findViewById<ImageView>(R.id.action_img).layoutParams.width = 1
                activity.findViewById<ImageView>(R.id.action_img).requestLayout()
            }
        }


        private class BackButtonListener internal constructor(private val activity: Activity) : View.OnClickListener {

            override fun onClick(view: View) {
                // Routes the toolbar back button through onBackPressed, so each activity's own
                // back handling still runs.
                activity.onBackPressed()
            }
        }
    }
}
