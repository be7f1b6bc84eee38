/*
 * Cleanup handle for a DisposableEffect: it unregisters the lifecycle observer and stops whichever
 * VideoView playerState holds, and skips stopping when no player was created.
 */
package it.zentenix.app

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MiniVideoPlayerDisposeResult(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val playerState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
        playerState.value?.stopPlayback()
    }
}
