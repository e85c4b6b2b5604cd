/*
 * Lists the kinds of screen an activity can be; these are constants only, with no behavior.
 */
package com.belnovio.model;

public enum  ActivityType {
    MReliPlayerAct,
    FileListAct,
    FolderListAct,
    VideoList,
    SettingAct,
    MediaInfoAct
}
