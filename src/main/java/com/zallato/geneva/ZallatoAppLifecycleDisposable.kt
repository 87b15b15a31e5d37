/*
 * Removes a lifecycle observer when a Compose disposable effect ends, undoing an earlier
 * registration of that same observer.
 */
package com.zallato.geneva

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ZallatoAppLifecycleDisposable(
	private val lifecycle: Lifecycle,
	private val observer: LifecycleEventObserver
): DisposableEffectResult {
	override fun dispose() {
		lifecycle.removeObserver(observer)
	}
}
