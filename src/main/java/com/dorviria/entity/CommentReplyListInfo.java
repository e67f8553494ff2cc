/*
 * Stores one comment reply as a plain bean: ids, author avatar and name, content, a support count,
 * floor numbers, a child count, a timestamp and a supported flag. Every field has a getter and
 * setter with no validation or copying, and fields keep Java's defaults (0, false or null) until
 * set.
 */
package com.dorviria.entity;

public class CommentReplyListInfo {
    private int ID;
    private int Comment_ID;
    private int MU_UserID;
    private String MU_Avatar;
    private String MU_UserName;
    private String Content;
    private int SupportNum;
    /**
     * Held as a plain int; nothing here checks that it matches another reply's ID.
     */
    private int ToReplyID;
    private int ToFloor;
    private int Floor;
    /**
     * A count kept as given; nothing here updates it when replies are added.
     */
    private int ChildNum;
    /**
     * Stored as text; no date parsing happens here.
     */
    private String AddDateTime;
    /**
     * Read through isIsSupported, which keeps the "is" prefix on a field that already starts with
     * Is.
     */
    private boolean IsSupported;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getComment_ID() {
        return Comment_ID;
    }

    public void setComment_ID(int comment_ID) {
        // The parameter differs from the field only by case, so the bare field name assigns
        // without this.
        Comment_ID = comment_ID;
    }

    public int getMU_UserID() {
        return MU_UserID;
    }

    public void setMU_UserID(int MU_UserID) {
        this.MU_UserID = MU_UserID;
    }

    public int getSupportNum() {
        return SupportNum;
    }

    public void setSupportNum(int supportNum) {
        SupportNum = supportNum;
    }

    public int getToReplyID() {
        return ToReplyID;
    }

    public void setToReplyID(int toReplyID) {
        ToReplyID = toReplyID;
    }

    public int getFloor() {
        return Floor;
    }

    public void setFloor(int floor) {
        Floor = floor;
    }

    public int getChildNum() {
        return ChildNum;
    }

    public void setChildNum(int childNum) {
        ChildNum = childNum;
    }

    public String getAddDateTime() {
        return AddDateTime;
    }

    public void setAddDateTime(String addDateTime) {
        AddDateTime = addDateTime;
    }

    public boolean isIsSupported() {
        return IsSupported;
    }

    public void setIsSupported(boolean isSupported) {
        IsSupported = isSupported;
    }

    public String getMU_Avatar() {
        return MU_Avatar;
    }

    public void setMU_Avatar(String MU_Avatar) {
        this.MU_Avatar = MU_Avatar;
    }

    public String getMU_UserName() {
        return MU_UserName;
    }

    public void setMU_UserName(String MU_UserName) {
        this.MU_UserName = MU_UserName;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public int getToFloor() {
        return ToFloor;
    }

    public void setToFloor(int toFloor) {
        ToFloor = toFloor;
    }
}
