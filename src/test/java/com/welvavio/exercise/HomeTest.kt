/*
 * Robolectric tests for the home screen: its buttons, the interstitial set up at start, event
 * logging, and the share, more, rate and quit actions. Every test gets a new home activity, while
 * the interstitial lives in AdManager and carries over between tests. A home button first shows
 * the loaded ad and starts its screen only when the ad closes, and a closed ad is loaded again.
 * The tests therefore run the main looper with idle() to let the stub close the ad.
 * nextStartedActivity removes each intent it returns, so the order of the checks matters.
 */
package com.welvavio.exercise

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Built again for each test, since JUnit makes a new instance of the class for every test
     * method.
     */
    private val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val storeLink = "https://play.google.com/store/apps/details?id=com.welvavio.exercise"

    @Test
    fun homeOpensWithItsButtonsAndSetsUpTheInterstitialAndEventLogging() {
        for (label in listOf(R.string.btn_start, R.string.history_txt, R.string.calc_txt, R.string.exerl_txt,
                R.string.settings_txt))
            assertTrue(home.window.decorView.withText(home.getString(label))!!.isShown)
        assertTrue(AdManager.interstitialAd.isLoaded)
        assertEquals(home.getString(R.string.AdmobFullScreenAdsID), AdManager.interstitialAd.adUnitId)
        // Checked through the log line the logger writes under this tag.
        assertFalse(ShadowLog.getLogsForTag("AppEventsLogger").isEmpty())
    }

    @Test
    fun aButtonShowsTheLoadedAdFirstAndOpensItsScreenWhenTheAdCloses() {
        home.click(home.getString(R.string.btn_start))
        // The ad is still open, so the start button's screen has not been started yet.
        assertNull(shadowOf(home).nextStartedActivity)
        // the ad now showing was the loaded one, so the next button opens its screen at once
        home.click(home.getString(R.string.history_txt))
        assertEquals(MyExerciseActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        idle()
        // Closing the first ad starts the workout screen held back from the start button.
        assertEquals(ExerciseActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(AdManager.interstitialAd.isLoaded)
    }

    @Test
    fun shareSendsTheStoreLinkAndMoreOpensTheMakersPage() {
        home.findViewById<View>(R.id.share).performClick()
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(storeLink, share.getStringExtra(Intent.EXTRA_TEXT))
        home.findViewById<View>(R.id.more).performClick()
        assertEquals("https://play.google.com/store/apps/developer?id=Welvavio",
                shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun rateOpensTheStorePageOnlyWhenSomethingCanShowIt() {
        home.findViewById<View>(R.id.rate).performClick()
        // With no activity resolving the store link, rate starts nothing rather than failing.
        assertNull(shadowOf(home).nextStartedActivity)

        installStore()
        home.findViewById<View>(R.id.rate).performClick()
        assertEquals(storeLink, shadowOf(home).nextStartedActivity.dataString)
    }

    /**
     * Registers a handler for exactly the store-link intent, so rate finds an activity to resolve
     * it.
     */
    private fun installStore() = shadowOf(home.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })

    private fun quitDialogButton(which: Int) {
        // Back opens the quit dialog. idle() lets any work queued by the button's click run.
        home.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun yesInTheQuitDialogQuits() {
        // The negative button is the dialog's yes: it finishes home and starts nothing.
        quitDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(home.isFinishing)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun rateInTheQuitDialogRunsTheRateActionAndQuits() {
        installStore()
        // The positive button is rate: it opens the store page and quits as well.
        quitDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(storeLink, shadowOf(home).nextStartedActivity.dataString)
        assertTrue(home.isFinishing)
    }

    @Test
    fun countAndShowShowsOnTheSixthCallThenEveryFifth() {
        resetAdCounter()
        val shown = ArrayList<Int>()
        for (call in 1..16) {
            AdManager.countAndShow()
            // An unloaded ad right after the call means this call showed it; the idle that follows
            // closes it and loads the next, so every call starts loaded.
            if (!AdManager.interstitialAd.isLoaded) shown.add(call)
            idle() // the ad closes and the next one loads
        }
        assertEquals(listOf(6, 11, 16), shown)
    }
}
