/*
 * One node of Playlist's doubly linked chain, holding a track and links to both neighbours;
 * callers must set both link directions themselves.
 */
package com.nornelix.main.trackmanagement;

class PlaylistItem {	
	private PlaylistItem next, previous;
	private Track t;
	
	PlaylistItem(Track t){
		next = null;
		previous = null;
		this.t = t;
	}

	PlaylistItem(PlaylistItem previous,Track t, PlaylistItem next){
		this.next = next;
		this.previous = previous;
		this.t = t;
	}
	
	PlaylistItem getNext(){
		return next;
	}
	
	PlaylistItem getPrevious(){
		return previous;
	}
	
	Track getTrack(){
		return t;
	}
	
	void setNext(PlaylistItem next){
		this.next = next;
	}
	
	void setPrevious(PlaylistItem previous){
		this.previous = previous;
	}
	
	void setTrack(Track t){
		this.t = t;
	}
	

}
