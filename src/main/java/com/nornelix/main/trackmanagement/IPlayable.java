/*
 * Contract for stepping through a sequence of tracks from a current position.
 */
package com.nornelix.main.trackmanagement;

public interface IPlayable {
	public Track currentTrack();
	public Track nextTrack();
	public Track previousTrack();
	public boolean hasNextTrack();
	public boolean hasPreviousTrack();
}
