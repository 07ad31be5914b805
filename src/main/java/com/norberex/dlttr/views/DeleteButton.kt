package com.norberex.dlttr.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * The delete screen's button; its look for the enabled, pressed and disabled states comes from
 * the layout's background.
 */
class DeleteButton(context: Context, attrs: AttributeSet?) : Button(context, attrs)
