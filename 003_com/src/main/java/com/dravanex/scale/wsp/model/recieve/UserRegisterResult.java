/*
 * Holds the outcome of registering a user: a success flag, the index assigned to the user and an
 * id string. The three values are written to a Parcel in a fixed order, and the protected
 * constructor that CREATOR calls reads them back in that same order.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRegisterResult implements Parcelable {
    private boolean isSuccess;//是否成功
    /**
     * Starts at -1 when the object is built with the no-arg constructor, so an index that was
     * never set reads as -1 rather than 0.
     */
    private int userIndex = -1;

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

    private String userId;

    public UserRegisterResult() {
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static final Creator<UserRegisterResult> CREATOR = new Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel source) {
            return new UserRegisterResult(source);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Byte, int, string: the reading constructor must consume the fields in exactly this
        // order, and a null userId is written and read back as null.
        dest.writeByte(this.isSuccess ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userIndex);
        dest.writeString(this.userId);
    }

    protected UserRegisterResult(Parcel in) {
        this.isSuccess = in.readByte() != 0;
        this.userIndex = in.readInt();
        this.userId = in.readString();
    }
}
