/*
 * Holds one entry of the user's game list: a row ID, a game id in MG_GameID, and the name, package
 * name, icon and info text. Plain getters and setters with no checks; ints start at 0 and strings
 * at null.
 */
package com.dorviria.entity;

/**
 * Class Note:我的游戏实体类
 */
public class MyGameInfo {
    private int ID;
    /**
     * Separate from ID; setting one does not change the other.
     */
    private int MG_GameID;
    private String Game_Name;
    private String Game_PackageName;
    private String Game_Icon;
    private String Game_Info;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getMG_GameID() {
        return MG_GameID;
    }

    public void setMG_GameID(int MG_GameID) {
        this.MG_GameID = MG_GameID;
    }

    public String getGame_Name() {
        return Game_Name;
    }

    public void setGame_Name(String game_Name) {
        Game_Name = game_Name;
    }

    public String getGame_Icon() {
        return Game_Icon;
    }

    public void setGame_Icon(String game_Icon) {
        Game_Icon = game_Icon;
    }

    public String getGame_Info() {
        return Game_Info;
    }

    public void setGame_Info(String game_Info) {
        Game_Info = game_Info;
    }

    public String getGame_PackageName() {
        return Game_PackageName;
    }

    public void setGame_PackageName(String game_PackageName) {
        Game_PackageName = game_PackageName;
    }
}
