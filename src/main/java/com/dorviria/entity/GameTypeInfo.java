/*
 * Describes one game category with an id, a name, an image and two game fields: list_Game as raw
 * text and hotgameInfos as parsed entries. Java serialization also covers the list, which works
 * because HotgameInfo is Serializable and only when the list implementation set in is serializable
 * too.
 */
package com.dorviria.entity;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so the computed default changes when fields change and older
 * serialized copies then fail to load.
 */
public class GameTypeInfo implements Serializable {
    private int ID;
    private String TypeName;
    private String  list_Game;
    private String Img;

    private List<HotgameInfo> hotgameInfos;

    public List<HotgameInfo> getHotgameInfos() {
        return hotgameInfos;
    }

    public void setHotgameInfos(List<HotgameInfo> hotgameInfos) {
        this.hotgameInfos = hotgameInfos;
    }

    public String getImg() {
        return Img;
    }

    public void setImg(String img) {
        Img = img;
    }

    public String getList_Game() {
        return list_Game;
    }

    public void setList_Game(String list_Game) {
        this.list_Game = list_Game;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getTypeName() {
        return TypeName;
    }

    public void setTypeName(String typeName) {
        TypeName = typeName;
    }
}
