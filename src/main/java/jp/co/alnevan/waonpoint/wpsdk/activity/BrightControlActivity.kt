/*
 * Base activity that raises window brightness to full for a set time, then restores the earlier
 * value. brightControl saves the current brightness if none is saved yet, posts the change to a
 * main-thread handler, and starts a countdown. Finishing the countdown, or pausing, stopping or
 * destroying the activity, calls setDefaultBrightness, which writes the saved value back and
 * clears it.
 */
package jp.co.alnevan.waonpoint.wpsdk.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity

open class BrightControlActivity : FragmentActivity() {
    /**
     * Created in onCreate; post and the timer's onFinish use it, so they must not run before
     * onCreate.
     */
    internal lateinit var mHandler: Handler
    open fun post(runnable: () -> Unit) {
        mHandler.post { runnable() }
    }

    private var mDefaultWindowBrightness: Float? = null
    private var mCountDownTimer: CountDownTimer? = null

    override fun onPause() {
        setDefaultBrightness()
        super.onPause()
    }
    override fun onDestroy() {
        setDefaultBrightness()
        super.onDestroy()
    }

    override fun onStop() {
        setDefaultBrightness()
        super.onStop()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        mHandler = Handler(Looper.getMainLooper())
        super.onCreate(savedInstanceState)
    }
    fun brightControl(durationMilliSec: Long){
       // Keeps an already saved value, so a repeated call during a bright period doesn't save 1.0
       // as the default.
       mDefaultWindowBrightness = mDefaultWindowBrightness ?: getDefaultWindowScreenBrightness()
        post {
            setWindowScreenBrightness(1.0F)
        }
        startBrightnessTimer(durationMilliSec)
    }
    private fun getDefaultWindowScreenBrightness(): Float {
        return window.attributes.screenBrightness
    }

    private fun setWindowScreenBrightness(brightness: Float) {
        val layoutParams = window.attributes
        layoutParams.screenBrightness = brightness
        window.attributes = layoutParams
    }

    private fun startBrightnessTimer(durationMilliSec:Long) {
         // A running timer is replaced, so only the latest duration restores the brightness.
         mCountDownTimer?.cancel()
         // Ticks every 1000 ms and does nothing on each tick; only onFinish has an effect.
         mCountDownTimer = object : CountDownTimer(durationMilliSec, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // Restores the saved brightness once the duration has elapsed
            override fun onFinish() {
                mHandler.post {
                    setDefaultBrightness()
                }
            }
        }.start()
    }

    internal fun setDefaultBrightness(){
        mDefaultWindowBrightness?.let {
            setWindowScreenBrightness(it)
        }
        // Cleared so a later restore, such as onStop after onPause, writes nothing.
        mDefaultWindowBrightness = null
    }
}
