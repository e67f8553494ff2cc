/*
 * Holds a logged-in user's details as public mutable fields. Most strings start empty and Money at
 * zero, while UserID, UserName, PassWord and both CP_Server fields start as 0 or null.
 */
package com.dorviria.core;

/**
 * 用来存放登录的用户信息
 */

public class UserInfoEntity {
    public long UserID;
    public String UserName;
    public String PassWord;
    public String Token="";
    public String LoginDate="";

    public String Mobile="";

    public String QQ="";

    public String Email="";

    public String RealName="";

    public String IDNum="";

    public float Money=0f;

    public String ServerNo="";

    public String RoleName="";

    public String CP_ServerID;
    public String CP_ServerName;
    public String QuesType="";
    public boolean LoginState = false;

    public UserInfoEntity(){
    };

    /**
     * Sets only the six login fields; the contact, role and server fields keep their defaults.
     */
    public UserInfoEntity(long userID, String userName, String passWord, String token, String loginDate, boolean loginState) {
        this.UserID = userID;
        this.UserName = userName;
        this.PassWord = passWord;
        this.Token = token;
        this.LoginDate = loginDate;
        this.LoginState = loginState;
    }
}
