/*
 * Parcelable holder for a user register result: a success flag, the user's index on the scale and
 * a user id string. WspMeasurePresenter sends it in the user-register broadcast, and the parcel
 * carries the three fields as a byte, an int and a string, in that order.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRegisterResult implements Parcelable{
    private boolean isSuccess;

    //user索引, 默认-1
    private int userIndex = -1;
    /**
     * The id stays null until setUserId is called, and writeString and readString carry a null
     * through the parcel as null.
     */
    private String userId;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public UserRegisterResult() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.isSuccess ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userIndex);
        dest.writeString(this.userId);
    }

    /**
     * Reads in write order; the -1 default for userIndex is replaced here by whatever int was
     * written, which is -1 again if the sender never set it.
     */
    protected UserRegisterResult(Parcel in) {
        this.isSuccess = in.readByte() != 0;
        this.userIndex = in.readInt();
        this.userId = in.readString();
    }

    public static final Parcelable.Creator<UserRegisterResult> CREATOR = new Parcelable.Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel source) {
            return new UserRegisterResult(source);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };
}
