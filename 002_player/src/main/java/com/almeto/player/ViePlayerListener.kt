/*
 * Callbacks that a player invokes to report prepared video size, completion, errors and playback
 * position.
 */
package com.almeto.player

interface ViePlayerListener {
    fun onPrepare(videoWidth: Int, videoHeight: Int)
    fun onComplete()
    fun onError(error: Exception)
    fun onProgress(currentPosition: Long)
}
