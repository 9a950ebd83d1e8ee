/*
 * Function object that adds each Disposable it receives to the given CompositeDisposable and
 * returns add's result.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

internal class DisposableAdder(private val compositeDisposable: CompositeDisposable) : (Disposable) -> Boolean {
    override fun invoke(p1: Disposable): Boolean {
        return compositeDisposable.add(p1)
    }
}
