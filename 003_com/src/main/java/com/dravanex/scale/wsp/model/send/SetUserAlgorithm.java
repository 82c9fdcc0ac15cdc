/*
 * Carries two integers, an algorithm value and a sport level, through an Android Parcel.
 * writeToParcel writes algorithm and then sportLevel, and the Parcel constructor reads them back
 * in the same order; CREATOR calls that constructor to rebuild each instance.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

public class SetUserAlgorithm implements Parcelable {

	/**
	 * 算法
	 */
	private int algorithm;

	/**
	 * 运动等级
	 */
	private int sportLevel;

	public int getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}

	public int getSportLevel() {
		return sportLevel;
	}

	public void setSportLevel(int sportLevel) {
		this.sportLevel = sportLevel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.algorithm);
		dest.writeInt(this.sportLevel);
	}

	public SetUserAlgorithm() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Swapping either side would
	 * silently exchange the two values, because both are plain ints.
	 */
	protected SetUserAlgorithm(Parcel in) {
		this.algorithm = in.readInt();
		this.sportLevel = in.readInt();
	}

	public static final Parcelable.Creator<SetUserAlgorithm> CREATOR = new Parcelable.Creator<SetUserAlgorithm>() {
		@Override
		public SetUserAlgorithm createFromParcel(Parcel source) {
			return new SetUserAlgorithm(source);
		}

		@Override
		public SetUserAlgorithm[] newArray(int size) {
			return new SetUserAlgorithm[size];
		}
	};
}
