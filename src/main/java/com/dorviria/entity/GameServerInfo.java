/*
 * Carries one game server listing and makes it Parcelable so it can travel in Intents and Bundles.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * two ints then eight strings. CREATOR rebuilds instances through that constructor. OpenTime is
 * the value the reminder service compares with the current time.
 */
package com.dorviria.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能:游戏开服的实体类
 */
public class GameServerInfo implements Parcelable {
	/** ID */
	private int ID;
	/** GameID */
	private int  Game_ID;
	/** ServerName */
	private String ServerName;
	/** OpenTime */
	private String OpenTime;
	/** gamename */
	private String Game_Name;
	/** gameiconurl */
	private String Game_FullIcon;
	/** ArrayClass_Name */
	private String ArrayClass_Name;
	/** StatusName */
	private String StatusName;
	/** 下载地址 */
	private String Game_DownUrl;
	/** 包名 */
	private String Game_PackageName;

	public GameServerInfo() {

	}

	public String getGame_DownUrl() {
		return Game_DownUrl;
	}

	public void setGame_DownUrl(String game_DownUrl) {
		Game_DownUrl = game_DownUrl;
	}
	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public int getGame_ID() {
		return Game_ID;
	}

	public void setGame_ID(int game_ID) {
		Game_ID = game_ID;
	}

	public String getServerName() {
		return ServerName;
	}

	public void setServerName(String serverName) {
		ServerName = serverName;
	}

	/**
	 * Must follow "yyyy-MM-dd HH:mm:ss" for the reminder service's equality check to match.
	 */
	public String getOpenTime() {
		return OpenTime;
	}

	public void setOpenTime(String openTime) {
		OpenTime = openTime;
	}

	public String getGame_Name() {
		return Game_Name;
	}

	public void setGame_Name(String game_Name) {
		Game_Name = game_Name;
	}

	public String getGame_FullIcon() {
		return Game_FullIcon;
	}

	public void setGame_FullIcon(String game_FullIcon) {
		Game_FullIcon = game_FullIcon;
	}

	public String getArrayClass_Name() {
		return ArrayClass_Name;
	}

	public void setArrayClass_Name(String arrayClass_Name) {
		ArrayClass_Name = arrayClass_Name;
	}

	public String getStatusName() {
		return StatusName;
	}

	public void setStatusName(String statusName) {
		StatusName = statusName;
	}

	public String getGame_PackageName() {
		return Game_PackageName;
	}

	public void setGame_PackageName(String game_PackageName) {
		Game_PackageName = game_PackageName;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no special contents such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel layout; the Parcel constructor reads back in exactly this
		// order, so adding or reordering a field here without the same change there shifts every
		// later value.
		dest.writeInt(ID);
		dest.writeInt(Game_ID);
		dest.writeString(ServerName);
		dest.writeString(OpenTime);
		dest.writeString(Game_Name);
		dest.writeString(Game_FullIcon);
		dest.writeString(ArrayClass_Name);
		dest.writeString(StatusName);
		dest.writeString(Game_DownUrl);
		dest.writeString(Game_PackageName);
	}

	/**
	 * Android looks this field up by the name CREATOR when unparcelling, so it must stay public,
	 * static and final under that name.
	 */
	public static final Parcelable.Creator<GameServerInfo> CREATOR = new Parcelable.Creator<GameServerInfo>() {

		@Override
		public GameServerInfo createFromParcel(Parcel source) {
			return new GameServerInfo(source);
		}

		@Override
		public GameServerInfo[] newArray(int size) {
			return new GameServerInfo[size];
		}

	};

	/**
	 * Private so that parcel-built instances come only through CREATOR; each read mirrors the
	 * matching write in writeToParcel.
	 */
	private GameServerInfo(Parcel parcel) {
		ID = parcel.readInt();
		Game_ID = parcel.readInt();
		ServerName = parcel.readString();
		OpenTime = parcel.readString();
		Game_Name = parcel.readString();
		Game_FullIcon = parcel.readString();
		ArrayClass_Name = parcel.readString();
		StatusName = parcel.readString();
		Game_DownUrl= parcel.readString();
		Game_PackageName= parcel.readString();
	}
}
