/*
 * Holds one gift pack entry: ids, game icon and name, type, number, description, a code, usage
 * text, a received flag and a SurplusScale integer. Access is through plain getters and setters
 * with no checks. It implements neither Serializable nor Parcelable, so it cannot be passed as an
 * Intent extra as it stands.
 */
package com.dorviria.entity;

/**
 * @Description: 礼包Entity
 */

public class Giftinfo {
    private int ID;                         // 礼包Id

    private int Game_ID;
    private String Game_FullIcon;

    /**
     * false until set.
     */
    private boolean IsReceived;
    private String gamename;

    private String gifttype;

    private String giftnumber;

    private String gamecontent;
    /**
     * null until a code is set.
     */
    private String giftCode;
    private String  UseInfo;
    /**
     * A whole number kept as given; no range is enforced here.
     */
    private int SurplusScale;


    public String getGiftCode() {
        return giftCode;
    }

    public void setGiftCode(String giftCode) {
        this.giftCode = giftCode;
    }

    public String getUseInfo() {
        return UseInfo;
    }

    public void setUseInfo(String useInfo) {
        UseInfo = useInfo;
    }

    public int getSurplusScale() {
        return SurplusScale;
    }

    public void setSurplusScale(int surplusScale) {
        SurplusScale = surplusScale;
    }

    public int getGame_ID() {
        return Game_ID;
    }

    public void setGame_ID(int game_ID) {
        Game_ID = game_ID;
    }

    public int getID() {

        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getGame_FullIcon() {
        return Game_FullIcon;
    }

    public void setGame_FullIcon(String game_FullIcon) {
        Game_FullIcon = game_FullIcon;
    }

    /**
     * Keeps the "is" prefix on a field that already starts with Is.
     */
    public boolean isIsReceived() {
        return IsReceived;
    }

    public void setIsReceived(boolean isReceived) {
        IsReceived = isReceived;
    }

    public String getGamename() {
        return gamename;
    }

    public void setGamename(String gamename) {
        this.gamename = gamename;
    }

    public String getGifttype() {
        return gifttype;
    }

    public void setGifttype(String gifttype) {
        this.gifttype = gifttype;
    }

    public String getGiftnumber() {
        return giftnumber;
    }

    public void setGiftnumber(String giftnumber) {
        this.giftnumber = giftnumber;
    }

    public String getGamecontent() {
        return gamecontent;
    }

    public void setGamecontent(String gamecontent) {
        this.gamecontent = gamecontent;
    }
}
