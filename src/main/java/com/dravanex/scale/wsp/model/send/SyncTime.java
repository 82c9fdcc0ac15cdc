/*
 * Parcels a single date as epoch milliseconds. A null date is encoded as -1 and decoded back to
 * null.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SyncTime implements Parcelable {

	/**
	 * 日期
	 */
	private Date date;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.date != null ? this.date.getTime() : -1);
	}

	public SyncTime() {
	}

	/**
	 * Reads the one long that writeToParcel wrote. A value of -1 becomes null rather than a Date
	 * one millisecond before the epoch.
	 */
	protected SyncTime(Parcel in) {
		long tmpDate = in.readLong();
		this.date = tmpDate == -1 ? null : new Date(tmpDate);
	}

	public static final Parcelable.Creator<SyncTime> CREATOR = new Parcelable.Creator<SyncTime>() {
		@Override
		public SyncTime createFromParcel(Parcel source) {
			return new SyncTime(source);
		}

		@Override
		public SyncTime[] newArray(int size) {
			return new SyncTime[size];
		}
	};
}
