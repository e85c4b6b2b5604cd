/*
 * Stand-in for the CocosPlay SDK's game mode: a demo (try) game or a full game.
 */
package com.chukong.cocosplay.tiny;

public enum CocosPlayGameModeEnum {
	TRY_FOR_2X, FULL_FOR_2X
}
