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
        // Seeding with the current status gives every new subscriber a value at once, before any
        // change occurs.
        subject = BehaviorSubject.create<ConnectivityStatus>(
                reactiveNetwork.getConnectivityStatus(context, false))

        reactiveNetwork.observeConnectivity(context)
                .subscribe(subject)
    }

    fun observeConnectivity(): Observable<ConnectivityStatus> {
        return subject!!.asObservable()
    }

}
