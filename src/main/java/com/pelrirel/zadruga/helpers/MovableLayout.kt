/*
 * A FrameLayout that attaches MoveUpwardBehavior to itself through
 * CoordinatorLayout.AttachedBehavior, so a CoordinatorLayout parent applies it without a
 * layout_behavior attribute in XML.
 */
package com.pelrirel.zadruga.helpers

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout

class MovableLayout : FrameLayout, CoordinatorLayout.AttachedBehavior {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Returns a new instance on each call.
     */
    override fun getBehavior(): CoordinatorLayout.Behavior<*> {
        return MoveUpwardBehavior()
    }

}
