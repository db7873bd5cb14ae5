/*
 * Routes both CountDownTimer callbacks into one abstract onTimeLeft, so subclasses handle ticks
 * and the finish the same way, with zero passed on finish.
 */
package jp.co.pridavia.yearcard.util

import android.os.CountDownTimer

abstract class TickingCountDownTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        onTimeLeft(0)
    }

    override fun onTick(millisUntilFinished: Long) {
        onTimeLeft(millisUntilFinished)
    }

    abstract fun onTimeLeft(millisUntilFinished: Long)
}
