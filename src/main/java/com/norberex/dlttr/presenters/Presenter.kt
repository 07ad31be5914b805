/*
 * Base for presenters, holding the context and the view they drive.
 */
package com.norberex.dlttr.presenters

import android.content.Context

import com.norberex.dlttr.view.View

abstract class Presenter<out V: View>(protected val ctx: Context, protected val view: V)
