/*
 * Swaps two views with a two-stage flip. flip hides endView, plays to_middle on initView and marks
 * initView GONE. The class listens to that first animation only, and when it ends, onAnimationEnd
 * reveals endView with from_middle. If an onEnd callback was given, it then runs that callback on
 * the main thread after timeToShow milliseconds.
 */
package com.tallevel.sociales.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.tallevel.sociales.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FlipView(private val context:Context, private val initView:ViewGroup, private val endView:ViewGroup):
    Animation.AnimationListener {

    /**
     * The delay in ms between the start of endView's animation and the onEnd callback; flip
     * overwrites it on every call.
     */
    private var timeToShow:Long = 0
    private var onEnd:Runnable? = null

    fun flip(timeToShowMillis: Long, onEnd: Runnable?) {
        this.timeToShow = timeToShowMillis
        this.onEnd = onEnd
        endView.visibility = View.INVISIBLE
        val flipanimation = AnimationUtils.loadAnimation(context, R.anim.to_middle)
        flipanimation.setAnimationListener(this) //set a listener for when this animation is over
        initView.clearAnimation()
        initView.animation = flipanimation
        initView.startAnimation(flipanimation)
        initView.visibility = View.GONE

    }

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        endView.visibility = View.VISIBLE
        val flipanimation = AnimationUtils.loadAnimation(context, R.anim.from_middle)
        endView.animation = flipanimation
        endView.clearAnimation()
        endView.startAnimation(flipanimation)

        if(onEnd != null){
            // The coroutine reads onEnd only after the delay, so a later flip call that replaces
            // the field changes which callback runs.
            CoroutineScope(Dispatchers.Main).launch {
                delay(timeToShow)
                onEnd?.run()
            }
        }
    }
}
