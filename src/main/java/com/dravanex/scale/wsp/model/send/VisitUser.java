/*
 * Carries two ints, a user index and a key, through an Android Parcel. They are written and read
 * in that order so that CREATOR can rebuild the object on the receiving side.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

public class VisitUser implements Parcelable {

	/**
	 * 准备登录的用户的index
	 */
	private int userIndex;

	/**
	 * 用户登录密码
	 */
	private int key;

	public int getUserIndex() {
		return userIndex;
	}

	public void setUserIndex(int userIndex) {
		this.userIndex = userIndex;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.userIndex);
		dest.writeInt(this.key);
	}

	public VisitUser() {
	}

	/**
	 * Read order must mirror writeToParcel, userIndex first and then key, or the two values trade
	 * places.
	 */
	protected VisitUser(Parcel in) {
		this.userIndex = in.readInt();
		this.key = in.readInt();
	}

	public static final Parcelable.Creator<VisitUser> CREATOR = new Parcelable.Creator<VisitUser>() {
		@Override
		public VisitUser createFromParcel(Parcel source) {
			return new VisitUser(source);
		}

		@Override
		public VisitUser[] newArray(int size) {
			return new VisitUser[size];
		}
	};
}
