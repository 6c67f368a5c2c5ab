/*
 * Callback that receives the player's new PlayerState whenever the state changes.
 */
package com.nornelix.main.callbacks;

import com.nornelix.main.enums.PlayerState;

public interface PlayerStateChangedListener {
    void playerStateChanged(PlayerState state);
}
