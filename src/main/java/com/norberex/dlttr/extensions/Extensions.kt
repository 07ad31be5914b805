/*
 * Small helpers that work independently and share no state: an MD5 hex digest of a string, RxJava
 * threading and null filtering for observables, a localized text for a Joda duration, a check of
 * connectivity status, and a fade that also switches a view's visibility.
 */
package com.norberex.dlttr.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import com.norberex.dlttr.R
import com.github.pwittchen.reactivenetwork.library.ConnectivityStatus
import org.joda.time.Duration
import org.joda.time.format.PeriodFormatterBuilder
import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.security.MessageDigest

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5");
    val array = md.digest(this.toByteArray());
    // Each byte is masked with 0xFF so negative bytes become 0..255, for example -1 gives "ff". A
    // single hex digit is padded with a zero, so 10 gives "0a". The 16 digest bytes therefore
    // always give 32 characters.
    return array.fold("") { accumulator, current ->
        val hex = Integer.toHexString(0xFF and current.toInt())
        val zeros = "0".repeat(2 - hex.length)
        "$accumulator$zeros$hex"
    }
}

/**
 * Upstream work runs on the given scheduler, which defaults to io, and results are delivered on
 * the Android main thread.
 */
fun <T> Observable<T>.androidSafe(subscribeOn: Scheduler = Schedulers.io()): Observable<T> =
    subscribeOn(subscribeOn).observeOn(AndroidSchedulers.mainThread())

/**
 * The !! cannot throw, because the filter has already dropped nulls.
 */
fun <T> Observable<T>.notNullFilter() = filter { it != null }.map { it!! }

fun Duration.toHumanString(ctx: Context): String {
    val res = ctx.resources
    val period = toPeriod()
    // Each plural form is chosen by its own field's count, so 1 and 2 can give different words.
    val day = res.getQuantityString(R.plurals.days, period.days)
    val hour = res.getQuantityString(R.plurals.hours, period.hours)
    val minute = res.getQuantityString(R.plurals.minutes, period.minutes)
    val second = res.getQuantityString(R.plurals.seconds, period.seconds)
    val intervalFormatter = PeriodFormatterBuilder()
        .appendDays().appendSuffix(" $day ")
        .appendHours().appendSuffix(" $hour ")
        .appendMinutes().appendSuffix(" $minute ")
        .appendSeconds().appendSuffix(" $second ")
        .toFormatter();
    // trim removes the space left after the last suffix.
    return intervalFormatter.print(period).trim()
}

/**
 * Only these three states count as connected, and every other status gives false.
 */
fun ConnectivityStatus.isInternetUp() = when (this) {
    ConnectivityStatus.MOBILE_CONNECTED -> true
    ConnectivityStatus.WIFI_CONNECTED -> true
    ConnectivityStatus.WIFI_CONNECTED_HAS_INTERNET -> true
    else -> false
}

/**
 * When showing, the view is made visible at the start so the fade-in can be seen. When hiding, it
 * becomes INVISIBLE only after alpha reaches 0, so it keeps its layout space.
 */
fun View.animateVisibilityChange(isVisible: Boolean, duration: Long = 200) = ObjectAnimator
    .ofFloat(this, "alpha", if (isVisible) 1.0f else 0.0f)
    .setDuration(duration)
    .apply {
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                if (isVisible)
                    visibility = View.VISIBLE
            }
        })
    }
    .let {
        it.start()
    }
