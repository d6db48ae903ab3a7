/*
 * Runs a timed workout that alternates get-ready rest countdowns with exercise countdowns through
 * the exercise name array, then shows a completion screen. One Runnable, timerTick, adds one to a
 * ProgressBar per tick and reposts itself every 1000 ms through handler; when the bar fills it
 * calls advanceExercise or enterRestPhase depending on isExercising. currentIndex, isExercising
 * and the bottom button's text form the state that bottom_btn_click and onBackPressed read to
 * decide what a tap or back press means. The companion caches decoded exercise images by index for
 * every instance.
 */
package com.welvavio.exercise

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

class ExerciseActivity : AppCompatActivity() {
    lateinit var exerciseNames: Array<String>
    lateinit var images: Array<String>
    /**
     * Countdown lengths in seconds, because each tick adds 1 to the bar and ticks run 1000 ms
     * apart: restTime times each get-ready phase and difficultyTime each exercise.
     */
    private var restTime = 0
    /**
     * Stays 1 when the stored difficulty is outside 0..2, since loadSettings then matches no
     * branch.
     */
    private var difficultyTime = 1
    /**
     * Created on the thread that builds the activity, so posted ticks run on the UI thread and may
     * touch views.
     */
    val handler = Handler()
    /**
     * At the end of a countdown, true leads to advanceExercise and false to a rest; it is true
     * during get-ready countdowns and false while an exercise runs.
     */
    var isExercising = true //used as general flag to determine stage
    /**
     * 1-based; advanceExercise increments it after starting an exercise, so currentIndex - 1 is
     * the 0-based index of the next exercise, e.g. 3 while the second runs.
     */
    var currentIndex = 1 //to figure out which exercise is next
        private set
    /**
     * Assigned only by playSound, so other uses check isInitialized first.
     */
    lateinit var player: MediaPlayer
    private var soundEnabled = true
    //runs the rest/exercise timer we need and manages stages of exercise (which leads to other methods being called)
    val timerTick: Runnable = object : Runnable {
        override fun run() {
            // Only the opening countdown runs with currentIndex 1, because the first
            // advanceExercise raises it; these steps repeat each opening tick and keep the button
            // hidden until the first exercise starts.
            if (currentIndex == 1) {
                findViewById<Button>(R.id.bottom_btn).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ex_img).visibility = View.GONE
                findViewById<FrameLayout>(R.id.progress_container).visibility = View.VISIBLE
                showGetReady()
                findViewById<ImageView>(R.id.complete_img).setImageBitmap(loadBitmap(applicationContext, currentIndex - 1))
                findViewById<ImageView>(R.id.complete_img).visibility = View.VISIBLE
            } else {
                // A hidden button here means the opening countdown just ended, so its views are
                // restored once.
                if (findViewById<Button>(R.id.bottom_btn).visibility == View.INVISIBLE) {
                    findViewById<TextView>(R.id.txt_msg).visibility = View.GONE
                    findViewById<Button>(R.id.bottom_btn).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.ex_img).visibility = View.VISIBLE
                }
            }
            if (findViewById<ProgressBar>(R.id.time_progress).progress < findViewById<ProgressBar>(R.id.time_progress).max) {
                tickTimer()
                // Reposting this same object keeps a single chain of ticks, which
                // removeCallbacks(timerTick) ends.
                handler.postDelayed(this, 1000)
            } else {
                if (isExercising) {
                    advanceExercise()
                    // Toggled after the call: advanceExercise only posts the next tick, which runs
                    // after this one returns and so sees false.
                    isExercising = !isExercising
                } else {
                    // A rest follows while currentIndex <= images.size. Otherwise the flag
                    // goes back to true so the run() below reaches advanceExercise, which shows
                    // the finish screen once currentIndex exceeds exerciseNames.size.
                    if (currentIndex <= images.size) {
                        enterRestPhase()
                    } else {
                        isExercising = !isExercising
                    }
                    // Called directly rather than posted, so a rest's first tick comes at once;
                    // when no rest follows the bar is still full, so the nested run reaches
                    // advanceExercise.
                    run()
                }
            }

        }
    }
    private var offsetPx = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise)
        exerciseNames = resources.getStringArray(R.array.exe_names)
        images = resources.getStringArray(R.array.images)
        restTime = resources.getInteger(R.integer.rest_time)
        MainActivity.setupToolbar(this, exerciseNames[currentIndex - 1], -1)
        findViewById<ImageView>(R.id.ex_img).setImageBitmap(loadBitmap(this, currentIndex - 1))
        // advanceExercise sets this bar's progress to currentIndex before incrementing it, so the
        // bar is full once the last exercise starts.
        findViewById<ProgressBar>(R.id.seek_progress_count).max = exerciseNames.size
        loadSettings()
        AdManager.initialize(this)
        offsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        // Triggers the button's click handling at once, as if it were tapped, instead of waiting
        // for the user.
        findViewById<Button>(R.id.bottom_btn).performClick()
    }
    override fun onDestroy() {
        // A closed screen stops ticking, so it plays no more sounds and saves no workout.
        handler.removeCallbacks(timerTick)
        if (::player.isInitialized)
            player.release()
        super.onDestroy()
    }
    //load settings (difficulty and sound)
    private fun loadSettings(){
        val prefs = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE)
        val diff = prefs.getInt(getString(R.string.pref_difficulty),1)
        soundEnabled = prefs.getBoolean(getString(R.string.pref_sound), true)
        // With the default 1, a missing preference gives the medium time.
        when(diff){
            0 -> difficultyTime = resources.getInteger(R.integer.diff_easy)
            1 -> difficultyTime = resources.getInteger(R.integer.diff_medium)
            2 -> difficultyTime = resources.getInteger(R.integer.diff_hard)
        }
        // The first phase is the opening get-ready countdown, so the bar starts at the rest
        // length.
        if(currentIndex == 1)
            findViewById<ProgressBar>(R.id.time_progress).max = restTime
        else
            findViewById<ProgressBar>(R.id.time_progress).max = difficultyTime
    }
    //used at end of each exercise stage (some stuff gets changed during transition)
    private fun enterRestPhase(){
        // Runs after advanceExercise has raised currentIndex, so with currentIndex 2 the message
        // and image show exercise index 1, the one coming next.
        playSound(R.raw.stop)
        findViewById<ProgressBar>(R.id.time_progress).progress = 0
        findViewById<ProgressBar>(R.id.time_progress).max = restTime
        showGetReady()
        findViewById<TextView>(R.id.time_count_txt).text = (findViewById<ProgressBar>(R.id.time_progress).max-findViewById<ProgressBar>(R.id.time_progress).progress).toString()
        findViewById<ImageView>(R.id.ex_img).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.complete_img).setImageBitmap(loadBitmap(this, currentIndex - 1))
        findViewById<ImageView>(R.id.complete_img).visibility = View.VISIBLE
        findViewById<Button>(R.id.bottom_btn).setText(R.string.btn_skip)
        isExercising = !isExercising
        findViewById<TextView>(R.id.action_title).text = getString(R.string.rest_txt)
    }
    //repeated as often as needed and only does one tick
    fun tickTimer(){
        // Kotlin's ++ reads progress and writes it back plus one; with max 30, the fifth tick
        // shows 25 seconds left.
        findViewById<ProgressBar>(R.id.time_progress).progress++
        findViewById<TextView>(R.id.time_count_txt).text = (findViewById<ProgressBar>(R.id.time_progress).max-findViewById<ProgressBar>(R.id.time_progress).progress).toString()
    }
    //main methods needed to manage exercise runs based on the index which get updated
    fun advanceExercise(){
        // Takes the finish branch once currentIndex passes the name count, e.g. 6 with five
        // exercises after the fifth has run.
        if (currentIndex <= exerciseNames.size) {
            findViewById<TextView>(R.id.txt_msg).visibility = View.GONE
            findViewById<TextView>(R.id.long_txt).visibility = View.GONE
            findViewById<ImageView>(R.id.ex_img).setImageBitmap(loadBitmap(this,currentIndex - 1))
            findViewById<ProgressBar>(R.id.time_progress).progress = 0
            findViewById<ProgressBar>(R.id.time_progress).max = difficultyTime
            findViewById<ProgressBar>(R.id.seek_progress_count).progress = currentIndex
            // Posted rather than run, so the exercise's first tick comes after this method and its
            // caller finish.
            handler.post(timerTick)
            playSound(R.raw.start)
            findViewById<ImageView>(R.id.complete_img).visibility = View.GONE
            findViewById<ImageView>(R.id.ex_img).visibility = View.VISIBLE
            findViewById<Button>(R.id.bottom_btn).setText(R.string.btn_done)
            findViewById<TextView>(R.id.action_title).text = exerciseNames[currentIndex - 1]
            // Incremented last because the lines above use currentIndex - 1 as the exercise being
            // started.
            currentIndex++
        } else {//exercises are finished and user needs to exit activity
            AdManager.countAndShow()
            findViewById<TextView>(R.id.action_title).text = getString(R.string.excom_txt)
            findViewById<ImageView>(R.id.complete_img).setImageResource(R.drawable.complete)
            // Ends the tick chain so no countdown runs on the completion screen.
            handler.removeCallbacks(timerTick)

            // The menu text makes the next tap open MainActivity and lets back leave without the
            // confirmation dialog.
            findViewById<Button>(R.id.bottom_btn).setText(R.string.btn_menu)
            WorkoutDatabase(this).insertTimestamp(System.currentTimeMillis())
            (findViewById<TextView>(R.id.long_txt).layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, R.id.end_btn)
            val end_txt = SpannableString(getString(R.string.end_txt))
            end_txt.setSpan(RelativeSizeSpan(2f), 0, end_txt.length, 0) // set size
            val congrats = SpannableString(getString(R.string.congrats_txt))
            // Bold covers the text before the first '!', so the congrats resource needs one for
            // indexOf to give a usable end.
            congrats.setSpan(StyleSpan(Typeface.BOLD), 0, congrats.indexOf("!"), 0)
            showMessage(end_txt, congrats)
            (findViewById<ImageView>(R.id.complete_img).layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, R.id.long_txt)
            findViewById<TextView>(R.id.long_txt).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.seek_progress_count).visibility = View.INVISIBLE
            findViewById<FrameLayout>(R.id.progress_container).visibility = View.GONE
            findViewById<ImageView>(R.id.ex_img).visibility = View.GONE
            findViewById<ImageView>(R.id.complete_img).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.end_btn).visibility = View.VISIBLE
            //player is only created when sound is enabled
            if (::player.isInitialized)
                player.stop()
        }
    }
    //show the short text and, if given, the long text
    private fun showMessage(short_txt: SpannableString, long_txt: SpannableString?){
        if(findViewById<TextView>(R.id.txt_msg).visibility == View.GONE)
            findViewById<TextView>(R.id.txt_msg).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txt_msg).text = short_txt
        // Without long text, the completion image is anchored above the timer container; the
        // finish screen later anchors it above long_txt.
        if (long_txt == null)
            (findViewById<ImageView>(R.id.complete_img).layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE,R.id.progress_container)
        else {
            findViewById<TextView>(R.id.long_txt).text = long_txt
            findViewById<TextView>(R.id.long_txt).visibility = View.VISIBLE
        }
    }
    //bottom button behaves according to its current text
    fun bottom_btn_click(view: View) {
        val bottom_btn = view as Button
        val btn_text = bottom_btn.text.toString()
        // The button's text is the state: start, done and skip each pick a branch, and any other
        // text, such as menu, takes the last one.
        if(btn_text == getString(R.string.btn_start)) { //first press
            //start timer
            handler.post(timerTick)
            //change visibility
            findViewById<FrameLayout>(R.id.progress_container).visibility = View.VISIBLE
            bottom_btn.setText(R.string.btn_done)
        }
        else if(btn_text == getString(R.string.btn_done)) {
            //stop timer if done early
            handler.removeCallbacks(timerTick)
            // While exercises remain, stopping early moves to the rest before the next one; after
            // the last one it goes straight to the finish screen.
            if(currentIndex <= exerciseNames.size) {
                //change text and image to getready and next image and retrigger timer
                enterRestPhase()
                // enterRestPhase has already reset the bar, so this restarted chain counts the
                // full restTime.
                handler.post(timerTick)
            } else //exercises are finished and user needs to exit activity
                advanceExercise()
        }
        else if(btn_text == getString(R.string.btn_skip)) {//skip clicked to advance to next exercise
            //stop timer
            handler.removeCallbacks(timerTick)
            //change text and image and retrigger timer
            isExercising = !isExercising
            // Skip is only shown during a rest, where the flag is true; it is toggled to false
            // first because this path, unlike timerTick, does not toggle it after advanceExercise.
            advanceExercise()
        }
        else
            startActivity(Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
    override fun onBackPressed() {
        // Back leaves directly only before the workout starts or on the completion screen, both
        // recognised by the button's text.
        if(findViewById<Button>(R.id.bottom_btn).text.toString().equals(getString(R.string.btn_start)) or
                (findViewById<Button>(R.id.bottom_btn).text.toString().equals(getString(R.string.btn_menu)))) {
            AdManager.countAndShow()
            super.onBackPressed() //goes back if it hasn't started yet or if you're in the completion page
        }
        else {
            val dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.stop_txt))
                    .setMessage(getString(R.string.wantstop_txt))
                    .setPositiveButton(getString(R.string.yes_txt),
                            object: DialogInterface.OnClickListener { override fun onClick(di: DialogInterface, i:Int) { di.cancel(); handler.removeCallbacks(timerTick); super@ExerciseActivity.onBackPressed() } })
                    .setNegativeButton(getString(R.string.no_txt),CancelClickListener.instance)
                    .create()
            // The buttons exist only once the dialog is shown, so styling waits for the show
            // listener; getButton gives null before that.
            dialog.setOnShowListener({
                val button1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                button1.setBackgroundResource(R.drawable.radio_group_back)
                (button1.layoutParams as LinearLayout.LayoutParams).setMargins(10,10,10,0)
                button1.setTypeface(null, Typeface.BOLD)
                val button2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                button2.setBackgroundResource(R.drawable.radio_group_back)
                button2.setTypeface(null,Typeface.BOLD)
                (button2.layoutParams as LinearLayout.LayoutParams).setMargins(10,10,10,0)
                val titleView = dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!
                titleView.setTypeface(ResourcesCompat.getFont(this, R.font.common), Typeface.BOLD)
                val message = dialog.findViewById<TextView>(android.R.id.message)!!
                message.setTypeface(ResourcesCompat.getFont(this, R.font.common))
            })
            dialog.show()
        }
    }
    fun setReminder(v: View) {
        startActivity(Intent(this, DetailActivity::class.java).putExtra( "type", DetailActivity.settingsType).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }
    //restart the exercise from beginning
    fun restart(v: View) {
        currentIndex = 1 //reset general tracking variable & title of action bar
        findViewById<TextView>(R.id.action_title).text = exerciseNames[currentIndex - 1]
        //hide complete stuff
        findViewById<LinearLayout>(R.id.end_btn).visibility = View.GONE
        findViewById<TextView>(R.id.long_txt).visibility = View.GONE
        findViewById<ImageView>(R.id.complete_img).visibility = View.GONE
        isExercising = true //always on first exercise after a reset
        //set progress to 0
        findViewById<ProgressBar>(R.id.time_progress).progress = 0
        findViewById<ProgressBar>(R.id.time_progress).max = restTime
        findViewById<ProgressBar>(R.id.seek_progress_count).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.seek_progress_count).progress = 0
        (findViewById<TextView>(R.id.long_txt).layoutParams as RelativeLayout.LayoutParams).removeRule(RelativeLayout.ABOVE)
        (findViewById<TextView>(R.id.long_txt).layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_VERTICAL)
        findViewById<Button>(R.id.bottom_btn).setText(R.string.btn_start)
        // Taps the button programmatically with the start text set, as onCreate does when the
        // screen opens.
        findViewById<Button>(R.id.bottom_btn).performClick()
    }
    /**
     * Each call releases the previous MediaPlayer, creates a new one and keeps it in player.
     */
    fun playSound(soundID: Int){
        // With sound off, no player is created here.
        if(soundEnabled){
            if (::player.isInitialized)
                player.release()
            player = MediaPlayer.create(this, soundID)
            player.start()
        }
    }
    fun showGetReady(){
        // Joined with the name of exercise currentIndex - 1, which is the next exercise.
        var holdString = getString(R.string.getready_txt)
        holdString += exerciseNames[currentIndex - 1]
        holdString = holdString.toUpperCase()
        val get_ready = SpannableString(holdString)
        // Bold and 1.1 times size cover the text before the first newline, so getready_txt needs
        // one for indexOf to give a usable end.
        get_ready.setSpan(StyleSpan(Typeface.BOLD), 0, holdString.indexOf("\n"), 0)
        get_ready.setSpan(RelativeSizeSpan(1.1f), 0, holdString.indexOf("\n"), 0)
        showMessage(get_ready, null)
    }
    /**
     * Lives in the companion, so the cache is shared by every ExerciseActivity and outlasts a
     * single screen.
     */
    companion object ImageCache {
        lateinit var exerciseImages: Array<String>
        val bitmapCache = HashMap<Int, Bitmap>()
        /**
         * index is 0-based into the images array; callers pass currentIndex - 1.
         */
        fun loadBitmap(context: Context, index: Int) : Bitmap {
            if(bitmapCache.containsKey(index))
                return bitmapCache.get(index)!!
            else {
                exerciseImages = context.resources.getStringArray(R.array.images)
                // use closes the asset stream after decoding, and the bitmap is kept for later
                // calls with this index.
                val bitmap = context.assets.open(exerciseImages[index]).use { BitmapFactory.decodeStream(it) }
                bitmapCache.put(index,bitmap)
                return bitmap
            }
        }

    }
}
