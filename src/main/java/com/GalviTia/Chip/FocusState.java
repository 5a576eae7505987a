package com.GalviTia.Chip;

/**
 * Whether the audio service holds the audio focus.
 */
enum FocusState { NoFocus, Focused }
