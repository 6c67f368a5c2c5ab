package com.nornelix.main.cache;

/**
 * Held by the fullscreen player's artwork page.
 */
public class ImageTracker {
}
