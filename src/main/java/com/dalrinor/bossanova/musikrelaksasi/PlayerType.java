package com.dalrinor.bossanova.musikrelaksasi;

/** How the screens' tracks are played. */
public enum PlayerType {
    /**
     * The only value, so every track is played as a stream.
     */
    STREAM
}
