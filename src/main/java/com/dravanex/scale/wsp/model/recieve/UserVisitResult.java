/*
 * Holds a user visit outcome as an integer result code with the user index, and moves across
 * Android components as a Parcelable through CREATOR and the protected Parcel constructor.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class UserVisitResult implements Parcelable {
    private int visitResult;
    private int userIndex;

    public int getVisitResult() {
        return visitResult;
    }

    public void setVisitResult(int visitResult) {
        this.visitResult = visitResult;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public UserVisitResult() {
    }

    public static final Creator<UserVisitResult> CREATOR = new Creator<UserVisitResult>() {
        @Override
        public UserVisitResult createFromParcel(Parcel source) {
            return new UserVisitResult(source);
        }

        @Override
        public UserVisitResult[] newArray(int size) {
            return new UserVisitResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Result, then index, both as ints; the reading constructor must take them in the same
        // order, because two ints carry no field names and a swap would go unnoticed.
        dest.writeInt(this.visitResult);
        dest.writeInt(this.userIndex);
    }

    protected UserVisitResult(Parcel in) {
        this.visitResult = in.readInt();
        this.userIndex = in.readInt();
    }
}
