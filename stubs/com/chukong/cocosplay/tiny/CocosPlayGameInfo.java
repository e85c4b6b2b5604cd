/*
 * Stand-in for the CocosPlay SDK's game list entry, filled by CocosPlayTiny from games.json.
 * mOrientation 0 is landscape.
 */
package com.chukong.cocosplay.tiny;

public class CocosPlayGameInfo {
	public String mGameKey;
	public String mGameName;
	public String mDescription;
	public String mPackageName;
	public String mIconLink;
	public float mStar;
	public int mOrientation;
	public CocosPlayGameModeEnum mGameMode;
}
