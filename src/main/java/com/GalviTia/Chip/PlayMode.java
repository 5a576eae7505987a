/*
 * Names the two ways an episode's audio reaches the player.
 */
package com.GalviTia.Chip;

/**
 * How an episode is played: streamed from its address, or downloaded into the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
