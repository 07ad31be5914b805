package com.norberex.dlttr.utils

import android.content.Context
import com.github.pwittchen.reactivenetwork.library.ConnectivityStatus
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork
import rx.Observable
import rx.subjects.BehaviorSubject

object ConnectivityWatcher {

    private var subject: BehaviorSubject<ConnectivityStatus>? = null

    /**
     * Must run before observeConnectivity, whose subject would otherwise still be null.
     */
    fun init(context: Context) {
        val reactiveNetwork = ReactiveNetwork()
        // Registering the receiver delivers the sticky connectivity broadcast, so the current
        // status arrives at once and every later subscriber gets it from the subject.
        subject = BehaviorSubject.create<ConnectivityStatus>()

        reactiveNetwork.observeConnectivity(context)
                .subscribe(subject)
    }

    fun observeConnectivity(): Observable<ConnectivityStatus> {
        return subject!!.asObservable()
    }

}
