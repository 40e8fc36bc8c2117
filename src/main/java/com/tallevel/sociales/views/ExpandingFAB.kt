/*
 * Builds a floating menu: a main share button that toggles a row or column of round action
 * buttons, placed above, left of, below or right of it according to setup's direction. setup must
 * run first. It stores direction, visibility and open state, adds the RelativeLayout rules,
 * reorders the actions and creates one FrameLayout-wrapped image button per action inside
 * actionContainer. open and close animate these wrappers with staggered offsets and swap the main
 * icon, while show and hide drive the main button, with hide closing the menu first. A tap on an
 * action plays a click animation and reports that action's id to the ActionListener.
 */
package com.tallevel.sociales.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallevel.sociales.R
import com.tallevel.sociales.objects.Action
import com.tallevel.sociales.utils.Utils

import kotlin.math.abs

/**
 * Expanding floating action button. The direction of the expanding animation is given in setup.
 * A listener can be set for clicks on the child actions (onActionClick).
 */
class ExpandingFAB(ctx: Context, attrs: AttributeSet?) : RelativeLayout(ctx, attrs) {

    // region Callback
    interface ActionListener { fun onActionClick(idAction: Int) }
    /**
     * Receives the action id of each tapped button. It stays null until setActionListener is
     * called, and until then taps only animate.
     */
    private var actionListener: ActionListener? = null
    // endregion

    // region Static fields
    companion object {
        const val TAG = "ExpandingFAB"
        /**
         * Given to the main button so that actionContainer's ABOVE, LEFT_OF, BELOW and RIGHT_OF
         * rules can anchor to it.
         */
        private const val ID_FAB_MAIN = 100

        /**
         * These are the values setup accepts for direction; any other value adds no layout rules
         * and leaves the container horizontal.
         */
        const val DIR_UP = 1
        const val DIR_LEFT = DIR_UP + 1 // 2
        const val DIR_DOWN = DIR_LEFT + 1 // 3
        const val DIR_RIGHT = DIR_DOWN + 1 // 4
    }
    // endregion

    // region Controller Fields
    var isOpen: Boolean = false
        private set
    var isVisible: Boolean = false
        private set
    /**
     * Stays zero until setup runs, so during init the container orientation is always horizontal.
     */
    private var direction = 0
    /**
     * Action ids in display order, possibly reversed by fillActions; the button tags are indexes
     * into this array.
     */
    private var actions = intArrayOf()
    // endregion

    // region Widget Fields
    private val mainFab = FloatingActionButton(context)
    private val actionContainer: LinearLayout

    private val ocListener: View.OnClickListener
    // endregion

    // region Constructor
    init{
        mainFab.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mainFab.id = ID_FAB_MAIN
        mainFab.useCompatPadding = true
        mainFab.setImageResource(R.drawable.ic_share)
        // Tapping the main button toggles the menu, and close(false) and open() each return early
        // when the menu is already in the target state.
        mainFab.setOnClickListener {
            if(isOpen) close(false)
            else open()
        }
        addView(mainFab)

        actionContainer = LinearLayout(context)
        actionContainer.gravity = Gravity.CENTER_HORIZONTAL
        actionContainer.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        actionContainer.orientation = if (direction == DIR_UP) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        addView(actionContainer)

        // Shared by all action buttons. The tag set in setup is a position in this.actions, and
        // the value reported is the action id stored at that position.
        ocListener = View.OnClickListener {
            // Touch animation
            it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.item_click))

            // Propagate event
            val id = it.tag as Int
            actionListener?.onActionClick(actions[id])
        }
    }
    // endregion

    /**
     * For DIR_LEFT and DIR_UP, actions are stored in reverse order.
     */
    private fun fillActions(actions: IntArray){
        // For example, DIR_UP with actions [A, B, C] makes this.actions [C, B, A]. The vertical
        // container lists top to bottom, so A ends up at the bottom next to the main button. For
        // DIR_LEFT the horizontal container puts A rightmost, again next to the button, while
        // other directions keep the given order.
        if(direction == DIR_LEFT || direction == DIR_UP){ // We need to reverse it
            this.actions = IntArray(actions.size)
            for (i in actions.indices)
                this.actions[i] = actions[actions.size - 1 - i]
        }
        else this.actions = actions
    }

    /**
     * Only sets the main button's starting look; unlike show and hide, it neither checks nor
     * changes the isVisible and isOpen fields.
     */
    private fun setupFabActions(isVisible: Boolean, isOpen: Boolean){
        if(isVisible) mainFab.show()
        else mainFab.hide()
        if(isOpen) mainFab.setImageResource(R.drawable.ic_cross_white)
        else mainFab.setImageResource(R.drawable.ic_share)
    }

    /**
     * Orientation is set again here because init ran before direction was known. The rules attach
     * the container to one side of the main button and pin the button to the opposite parent edge,
     * which leaves the container room to extend.
     */
    private fun setupPositions() {
        actionContainer.orientation = if (direction == DIR_UP) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL

        val lppMainFab = mainFab.layoutParams as LayoutParams
        val lppActionContainer = actionContainer.layoutParams as LayoutParams

        when (direction) {
            DIR_UP -> {
                lppActionContainer.addRule(ABOVE, ID_FAB_MAIN)
                lppActionContainer.addRule(CENTER_HORIZONTAL)

                lppMainFab.addRule(ALIGN_PARENT_BOTTOM)
            }
            DIR_LEFT -> {
                lppActionContainer.addRule(LEFT_OF, ID_FAB_MAIN)
                lppActionContainer.addRule(CENTER_VERTICAL)

                lppMainFab.addRule(ALIGN_PARENT_RIGHT)
            }
            DIR_DOWN -> {
                lppActionContainer.addRule(BELOW, ID_FAB_MAIN)
                lppActionContainer.addRule(CENTER_HORIZONTAL)

                lppMainFab.addRule(ALIGN_PARENT_TOP)
            }
            DIR_RIGHT -> {
                lppActionContainer.addRule(RIGHT_OF, ID_FAB_MAIN)
                lppActionContainer.addRule(CENTER_VERTICAL)

                lppMainFab.addRule(ALIGN_PARENT_LEFT)
            }
        }
    }

    /**
     * Sets the direction, visibility and open state, positions the main button and the action container,
     * and creates one button per action.
     */
    fun setup(actions: IntArray, direction: Int, isVisible: Boolean, isOpen: Boolean) {
        this.direction = direction
        this.isVisible = isVisible
        this.isOpen = isOpen

        setupFabActions(isVisible, isOpen)
        setupPositions()

        // Fill the actions in the correct order
        fillActions(actions)

        // ActionContainer
        if(this.actions.isNotEmpty()){

            // Make buttons
            for(i in this.actions.indices){
                // Both sizes are converted from dp in each iteration; spacing pads the wrapper as
                // well as the icon inside the 40dp square.
                val spacing = Utils.dpToPx(context, 5.0)
                val squareSize = Utils.dpToPx(context, 40.0)
                val parent = FrameLayout(context)
                parent.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                parent.setPadding(spacing, spacing, spacing, spacing)
                // Wrappers start GONE when the menu is closed, which is why open() has to make
                // each one visible.
                parent.visibility = if(isOpen) View.VISIBLE else View.GONE

                // Main button
                val action = Action.getKnownAction(this.actions[i])
                val button = AppCompatImageView(context)
                button.layoutParams = LayoutParams(squareSize, squareSize)
                button.setImageResource(action.idIcon)
                button.setPadding(spacing, spacing, spacing, spacing)
                button.setBackgroundResource(R.drawable.bkg_round_button)

                // Set the bkg color
                val background = button.background
                // The round background may come out as either drawable type, and each type needs
                // its own call to take the action's color.
                if(background is ShapeDrawable)
                    background.paint.color = ContextCompat.getColor(context, action.color)
                else if(background is GradientDrawable)
                    background.setColor(ContextCompat.getColor(context, action.color))

                // The tag is position i rather than the id, so ocListener can look the id up in
                // this.actions.
                button.tag = i
                button.setOnClickListener(ocListener)
                parent.addView(button)

                // Add to the container
                actionContainer.addView(parent)
            }
        }
    }

    /**
     * Animates the opening of the FFP.
     */
    fun open() {
        // The early return stops a repeated call from replaying the entrance animation.
        if(isOpen) return
        isOpen = true

        // Line animation
        for(i in 0 until actionContainer.childCount){
            val view = actionContainer.getChildAt(i)
            val animation = AnimationUtils.loadAnimation(context, R.anim.fab_in)
            // Offsets run backwards. With 3 children, i=0, 1, 2 get abs(i-3)*50 = 150, 100 and 50
            // ms, so the last child starts first.
            animation.startOffset = (50 * abs(i - actionContainer.childCount)).toLong()
            view.startAnimation(animation)
            view.visibility = View.VISIBLE
        }

        mainFab.setImageResource(R.drawable.ic_cross_white)
    }

    /**
     * Animates the closing of the FFP.
     * @param hideFab Currently unused.
     */
    fun close(hideFab: Boolean) {
        // The early return keeps a second call from restarting the exit animations.
        if(!isOpen) return
        isOpen = false

        // Line animation
        for(i in 0 until actionContainer.childCount){
            val view = actionContainer.getChildAt(i)
            val animation = AnimationUtils.loadAnimation(context, R.anim.fab_out)
            // Offsets run forwards, so with 3 children they are 0, 50 and 100 ms and the first
            // child leaves first. Each wrapper is set GONE only when its own animation ends, so it
            // stays visible while animating out.
            animation.startOffset = (1 * abs(i)*50).toLong()
            view.startAnimation(animation)
            animation.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) { actionContainer.getChildAt(i).visibility = View.GONE }
                override fun onAnimationRepeat(animation: Animation) {}
            })
        }

        mainFab.setImageResource(R.drawable.ic_share)
    }

    /**
     * Animates the showing of the FFP.
     */
    fun show() {
        // Only the main button is shown; the action wrappers keep whatever visibility setup or
        // close left them with.
        if(isVisible) return
        isVisible = true

        mainFab.show()
    }

    /**
     * Closes the fab menu (if is open), and hides the fab afterwards.
     */
    fun hide() {
        if(!isVisible) return
        isVisible = false

        // This must be read before close(true), which sets isOpen to false. When the menu was
        // already closed the duration is 0 and the main button hides at once.
        val duration = if (isOpen) actions.size * 50 else 0
        close(true)
        if(duration == 0) mainFab.hide()
        else {
            // When the menu was open, the main button hides only after this animator ends, which
            // leaves the closing actions time to play.
            val timer = ValueAnimator.ofInt(0, duration)
            timer.start()
            timer.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) { mainFab.hide() }
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationStart(animator: Animator) {}
            })
        }
    }

    // region Setters
    fun setActionListener(actionListener: ActionListener){ this.actionListener = actionListener }
    // endregion
}
