/*
 * Holds one game's listing data, with rating and size stored as strings exactly as received and
 * only gameID as a number. Serializable so it can be passed whole, for example inside
 * GameTypeInfo's list.
 */
package com.dorviria.entity;

import java.io.Serializable;

/**
 * @Description: 热门游戏Entity
 */
public class HotgameInfo implements Serializable {
    private String gamename;//游戏名字
    private String gameType;//游戏类型
    private String gamecomment; //简介
    private String gamesize;  //游戏大小
    private String gameintroduce; //游戏介绍
    private String gameurl;   //连接
    private String gameiconurl;//游戏图标
    /**
     * Kept as text, so any numeric use needs parsing by the caller.
     */
    private String starnum;//评分
    /**
     * 0 until set, which is also what an unset value reads as.
     */
    private int gameID; //游戏ID
    /**
     * Capitalised unlike the other fields; its accessors are getPackageName and setPackageName.
     */
    private String PackageName;

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        PackageName = packageName;
    }

    public String getGameiconurl() {
        return gameiconurl;
    }

    public void setGameiconurl(String gameiconurl) {
        this.gameiconurl = gameiconurl;
    }

    public String getStarnum() {
        return starnum;
    }

    public void setStarnum(String starnum) {
        this.starnum = starnum;
    }

    public String getGameurl() {
        return gameurl;
    }

    public void setGameurl(String gameurl) {
        this.gameurl = gameurl;
    }

    public int getGameID() {
        return gameID;
    }

    public void setGameID(int gameID) {
        this.gameID = gameID;
    }

    public String getGamename() {
        return gamename;
    }

    public void setGamename(String gamename) {
        this.gamename = gamename;
    }

    public String getGamecomment() {
        return gamecomment;
    }

    public void setGamecomment(String gamecomment) {
        this.gamecomment = gamecomment;
    }

    public String getGamesize() {
        return gamesize;
    }

    public void setGamesize(String gamesize) {
        this.gamesize = gamesize;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public String getGameintroduce() {
        return gameintroduce;
    }

    public void setGameintroduce(String gameintroduce) {
        this.gameintroduce = gameintroduce;
    }


}
