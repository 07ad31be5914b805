/*
 * Captures an animation snapshot: the SVG paths, a float progress value and a
 * TwitterBirdProgressView direction.
 */
package com.norberex.dlttr.entities

import com.norberex.dlttr.views.SvgHelper
import com.norberex.dlttr.views.TwitterBirdProgressView

data class ProgressAnimationState(var paths: List<SvgHelper.SvgPath>,
                                  var progressState:Float,
                                  var direction: TwitterBirdProgressView.DIRECTION)
