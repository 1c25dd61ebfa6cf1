/*
 * With one constant, the only PLAYER_TYPE ordinal sent is 0.
 */
package com.mivorio.dev598876.app709455;

/**
 * How AudioService plays remote tracks; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
