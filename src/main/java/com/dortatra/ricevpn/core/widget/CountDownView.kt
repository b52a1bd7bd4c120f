/*
 * Shows a card that counts down to a given date and hides itself once that date has passed, and
 * lets the user drag the card around inside its parent. All touches go through onTouch. A press
 * records where the finger and the view start. Each move keeps the card inside the parent's
 * margins. Release snaps the card to the nearer side edge with an overshoot, and a touch that
 * barely moved counts as a click. setEndDate starts a loop in the view's own coroutine scope that
 * redraws the days, hours, minutes and seconds every second. Detaching the view cancels that
 * scope, which ends the loop.
 */
package com.dortatra.ricevpn.core.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.cardview.widget.CardView
import com.dortatra.ricevpn.databinding.LayoutCountDownBinding
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CountDownView(context: Context, attrs: AttributeSet?) : CardView(context, attrs),
    View.OnTouchListener, CoroutineScope {

    /**
     * Inflated with this card as the parent, so the layout's views become children of the card.
     */
    private val binding = LayoutCountDownBinding.inflate(LayoutInflater.from(context), this)

    init {
        // The card listens to its own touches, so dragging and clicking are both decided in
        // onTouch.
        setOnTouchListener(this)
    }

    private var posX = 0f
    private var posY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var viewWidth = 0
    private var viewHeight = 0
    private var parentWidth = 0
    private var parentHeight = 0

    /**
     * Coroutines started by launch from this view run on the main thread, which alone may touch
     * its views, under one job that detaching cancels.
     */
    override val coroutineContext: CoroutineContext = Job() + Dispatchers.Main

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the job in coroutineContext, which ends any loop from setEndDate so it stops
        // writing to detached views.
        cancel()
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val layoutParams = view.layoutParams as MarginLayoutParams
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = motionEvent.rawX
                downRawY = motionEvent.rawY
                // The offset is the view's position minus the finger's position. With view.x at
                // 100 and rawX at 140 the offset is -40, so while dragging the view's left edge
                // stays 40 px left of the finger.
                offsetX = view.x - downRawX
                offsetY = view.y - downRawY
                // A tap with no move snaps from where the view is, within the sizes of now.
                posX = view.x
                posY = view.y
                viewWidth = view.width
                viewHeight = view.height
                parentWidth = (view.parent as View).width
                parentHeight = (view.parent as View).height
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Stored again here because ACTION_UP reuses these sizes and posX/posY from the
                // last move.
                viewWidth = view.width
                viewHeight = view.height
                val viewParent = view.parent as View
                parentWidth = viewParent.width
                parentHeight = viewParent.height
                // Follow the finger while staying inside the parent's margins
                posX = motionEvent.rawX + offsetX
                // The two clamps keep x within leftMargin and parentWidth - viewWidth -
                // rightMargin. With a parent 1080 wide, a view 300 wide and margins of 16, x stays
                // between 16 and 764.
                posX =
                    max(layoutParams.leftMargin.toDouble(), posX.toDouble()).toFloat()
                posX = min(
                    (parentWidth - viewWidth - layoutParams.rightMargin).toDouble(),
                    posX.toDouble()
                ).toFloat()
                posY = motionEvent.rawY + offsetY
                posY = max(
                    layoutParams.topMargin.toDouble(),
                    posY.toDouble()
                ).toFloat()
                posY = min(
                    (parentHeight - viewHeight - layoutParams.bottomMargin).toDouble(),
                    posY.toDouble()
                ).toFloat()
                // A zero duration places the view at once on every move event.
                view.animate().x(posX).y(posY).setDuration(0).start()
                return true
            }
            MotionEvent.ACTION_UP -> {
                val upRawX = motionEvent.rawX
                val upRawY = motionEvent.rawY
                val upDX = upRawX - downRawX
                val upDY = upRawY - downRawY
                // Snap to the nearer horizontal edge
                posX = if (posX > (parentWidth - viewWidth - layoutParams.rightMargin) / 2) {
                    (parentWidth - viewWidth - layoutParams.rightMargin).toFloat()
                } else {
                    layoutParams.leftMargin.toFloat()
                }
                view.animate().x(posX).y(posY).setInterpolator(OvershootInterpolator())
                    .setDuration(300).start()
                // A barely moved touch counts as a click
                return if (abs(upDX) < 10 && abs(upDY) < 10) {
                    // Returns the result of performClick, which fires the card's click listener.
                    performClick()
                } else true
            }
            else -> return onTouchEvent(motionEvent)
        }
    }

    @SuppressLint("DefaultLocale")
    fun setEndDate(date: Date) {
        launch {
            // The loop repeats while the end date is not yet before now, redrawing once per pass.
            while (!date.before(Date())) {
                // Counts whole seconds left and splits them into units. For example, a diff of
                // 90061 gives 1 day, 1 hour, 1 minute and 1 second.
                val diff = date.time / 1000 - Date().time / 1000
                val days = diff / 86400
                val hours = diff % 86400 / 3600
                val minutes = diff % 86400 % 3600 / 60
                val seconds = diff % 86400 % 3600 % 60

                // Pads each value to two digits; more than 99 days shows all of its digits.
                binding.tvDays.text = String.format("%02d", days)
                binding.tvHours.text = String.format("%02d", hours)
                binding.tvMinutes.text = String.format("%02d", minutes)
                binding.tvSeconds.text = String.format("%02d", seconds)
                // Suspends without blocking the main thread. If detaching cancels the scope here,
                // the loop ends and the hiding line below is skipped.
                delay(1000)
            }
            // Reached only after the end date has passed, and it hides the whole card.
            withContext(Dispatchers.Main) { visibility = GONE }
        }
    }
}
