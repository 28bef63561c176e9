/*
 * Plays short property animations on a View: a two-stage flip around the X axis, a scale bounce
 * and a horizontal shake. Each method builds ObjectAnimators, wraps them in an AnimatorSet that
 * carries the start delay, and starts it at once. Callers pass lambdas that the small listener
 * classes run when an animator ends.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

class FlipAnimations {
    companion object {
        fun playFlipRotation(
            view: View,
            onFirstFlipEnd: () -> Unit = {},
            onSecondFlipEnd: () -> Unit = {},
            duration: Long = 150,
            startDelay: Long = 0
        ) {
            // The flip timings are fixed; the duration argument is not used.
            val firstFlip = ObjectAnimator.ofFloat(view, "rotationX", 0.0f, 90f).apply {
                // The first half turns the view edge-on at 90 degrees over 200 ms, so
                // onFirstFlipEnd runs while the face is edge-on.
                this.duration = 200
                addListener(FlipFirstEndListener(onFirstFlipEnd))
            }
            // The second half starts at -90 to continue from the edge-on position on the other
            // side. It overshoots to 40 and then -10 before settling at 0 over 700 ms.
            val secondFlip = ObjectAnimator.ofFloat(view, "rotationX", -90.0f, 0.0f,40.0f,-10.0f,0.0f).apply {
                this.duration = 700
                // A factor below 1 makes the slowdown gentler than the default decelerate curve.
                interpolator = DecelerateInterpolator(0.5f)
                addListener(FlipSecondEndListener(onSecondFlipEnd))
            }

            AnimatorSet().apply {
                this.startDelay = startDelay
                // before() makes the second flip start only after the first ends; the set's
                // startDelay delays the whole sequence.
                play(firstFlip).before(secondFlip)
                start()
            }
        }

        private class FlipFirstEndListener(
            private val action: () -> Unit
        ) : AnimatorListenerAdapter() {
            /**
             * Android also calls onAnimationEnd after a cancel, so the action runs even when the
             * flip is interrupted.
             */
            override fun onAnimationEnd(animation: Animator) {
                action.invoke()
            }
        }

        private class FlipSecondEndListener(
            private val action: () -> Unit
        ) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                action.invoke()
            }
        }

        fun playBounce(
            view: View,
            onFirstFlipEnd: () -> Unit = {},
            onSecondFlipEnd: () -> Unit = {},
            duration: Long = 200,
            startDelay: Long = 0
        ) {
            // Both axes dip to 90% and overshoot to 110% before returning to full size.
            val scaleX = ObjectAnimator.ofFloat(view, "scaleX",1.0f,0.9f,1.1f, 1.0f)
            val scaleY = ObjectAnimator.ofFloat(view, "scaleY",1.0f,0.9f,1.1f,1.0f)

            scaleX.interpolator = DecelerateInterpolator(0.5f)
            scaleY.interpolator = DecelerateInterpolator(0.5f)

            scaleX.duration = duration
            scaleY.duration = duration

            // Only scaleX carries the end listener; both axes share the duration and start
            // together, so its end marks the bounce's end.
            scaleX.addListener(BounceEndListener(onFirstFlipEnd))

            AnimatorSet().apply {
                playTogether(scaleX, scaleY)
                this.startDelay = startDelay
                start()
            }
        }
        private class BounceEndListener(
            private val action: () -> Unit
        ) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                action.invoke()
            }
        }

        fun playShake(view: View,duration: Long = 200, startDelay: Long = 0) {
            // translationX is in pixels; the swings shrink (10, -8, 6, -4, 2) before returning to
            // 0.
            val x = ObjectAnimator.ofFloat(view, "translationX",0.0f,10f,-8f,6f,-4f,2f,0.0f)

            x.interpolator = DecelerateInterpolator(0.5f)

            // The shake timing is fixed; the duration argument is not used.
            x.duration = 300

            AnimatorSet().apply {
                play(x)
                this.startDelay = startDelay
                start()
            }
        }
    }
}
