/*
 * Holds one prize record as four strings for icon, name, text and time, plus an integer id,
 * through plain getters and setters with no checks.
 */
package com.dorviria.entity;

/**
 * function:中奖了实体类
 */
public class WinningInfo {
    private String winningIcon;
    private String winningName;
    private String winningContext;
    /**
     * Stored as text; nothing here parses or orders by it.
     */
    private String winningTime;
    /**
     * 0 until set.
     */
    private int winningId;


    public int getWinningId() {
        return winningId;
    }

    public void setWinningId(int winningId) {
        this.winningId = winningId;
    }


    public String getWinningIcon() {
        return winningIcon;
    }

    public void setWinningIcon(String winningIcon) {
        this.winningIcon = winningIcon;
    }

    public String getWinningName() {
        return winningName;
    }

    public void setWinningName(String winningName) {
        this.winningName = winningName;
    }

    public String getWinningContext() {
        return winningContext;
    }

    public void setWinningContext(String winningContext) {
        this.winningContext = winningContext;
    }

    public String getWinningTime() {
        return winningTime;
    }

    public void setWinningTime(String winningTime) {
        this.winningTime = winningTime;
    }
}
