/*
 * Holds one message: an id, text, valid days, a read flag, a type, a timestamp, an action with an
 * Array_ID string, two field/value string pairs, and an error number and message. All access goes
 * through plain getters and setters with no validation. Numeric fields start at 0, IsRead at false
 * and strings at null.
 */
package com.dorviria.entity;

/**
 * Class Note:消息实体类
 */
public class MessageInfo {
    private int ID;//Message的ID
    private String Info;//Message内容
    /**
     * Whole days; nothing here computes an expiry from this and AddDateTime.
     */
    private int ValidDay;//有效天数
    private boolean IsRead;
    /**
     * Lowercase unlike the other fields, and exposed as getType and setType.
     */
    private int type;

    /**
     * Stored as text; no parsing happens here.
     */
    private String AddDateTime;//添加时间
    private String Action;
    private String Array_ID;

    /**
     * The two pairs are separate fields; nothing here keeps a field and its value set together.
     */
    private String UpdateField;
    private String UpdateValue;
    private String UpdateField2;
    private String UpdateValue2;

    /**
     * 0 until set; this class gives no meaning to particular values.
     */
    private int Err_Num;//传回信息
    private String Err_Msg;//传回信息

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getInfo() {
        return Info;
    }

    public void setInfo(String info) {
        Info = info;
    }

    public int getValidDay() {
        return ValidDay;
    }

    public void setValidDay(int validDay) {
        ValidDay = validDay;
    }

    public boolean isIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        IsRead = isRead;
    }

    public String getAddDateTime() {
        return AddDateTime;
    }

    public void setAddDateTime(String addDateTime) {
        AddDateTime = addDateTime;
    }

    public String getAction() {
        return Action;
    }

    public void setAction(String action) {
        Action = action;
    }

    public String getArray_ID() {
        return Array_ID;
    }

    public void setArray_ID(String array_ID) {
        Array_ID = array_ID;
    }

    public String getUpdateField() {
        return UpdateField;
    }

    public void setUpdateField(String updateField) {
        UpdateField = updateField;
    }

    public String getUpdateValue() {
        return UpdateValue;
    }

    public void setUpdateValue(String updateValue) {
        UpdateValue = updateValue;
    }

    public String getUpdateField2() {
        return UpdateField2;
    }

    public void setUpdateField2(String updateField2) {
        UpdateField2 = updateField2;
    }

    public String getUpdateValue2() {
        return UpdateValue2;
    }

    public void setUpdateValue2(String updateValue2) {
        UpdateValue2 = updateValue2;
    }

    public int getErr_Num() {
        return Err_Num;
    }

    public void setErr_Num(int err_Num) {
        Err_Num = err_Num;
    }

    public String getErr_Msg() {
        return Err_Msg;
    }

    public void setErr_Msg(String err_Msg) {
        Err_Msg = err_Msg;
    }
}
