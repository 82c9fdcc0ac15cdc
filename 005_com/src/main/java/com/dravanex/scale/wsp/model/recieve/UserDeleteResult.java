/*
 * Parcelable holder for the result of deleting a user: an int result code and the user's index,
 * both 0 until set. WspMeasurePresenter puts it into the user-delete broadcast, so it crosses the
 * Intent as a parcel of two ints.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDeleteResult implements Parcelable{
    private int deleteResult;

    //用户索引
    private int userIndex;

    public int getDeleteResult() {
        return deleteResult;
    }

    public void setDeleteResult(int deleteResult) {
        this.deleteResult = deleteResult;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public UserDeleteResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.deleteResult);
        dest.writeInt(this.userIndex);
    }

    /**
     * Reads in the same order writeToParcel writes, result first and index second; if only one
     * side changed order, the result code would land in userIndex.
     */
    protected UserDeleteResult(Parcel in) {
        this.deleteResult = in.readInt();
        this.userIndex = in.readInt();
    }

    public static final Parcelable.Creator<UserDeleteResult> CREATOR = new Parcelable.Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel source) {
            return new UserDeleteResult(source);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };
}
