/*
 * Buffering callback that receives an int percent value.
 */
package com.nornelix.main.callbacks;

public interface OnBufferingCompletedListener {

    void onBufferingCompleted(int percent);

}
