/*
 * Parcelable holder for the result of visiting a user: an int result code and the user's index,
 * both 0 until set. WspMeasurePresenter sends it in the user-visit broadcast.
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


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.visitResult);
        dest.writeInt(this.userIndex);
    }

    /**
     * The two ints must be read back in write order, visit result first and index second, because
     * a mismatch would quietly swap them since both are ints.
     */
    protected UserVisitResult(Parcel in) {
        this.visitResult = in.readInt();
        this.userIndex = in.readInt();
    }

    public static final Parcelable.Creator<UserVisitResult> CREATOR = new Parcelable.Creator<UserVisitResult>() {
        @Override
        public UserVisitResult createFromParcel(Parcel source) {
            return new UserVisitResult(source);
        }

        @Override
        public UserVisitResult[] newArray(int size) {
            return new UserVisitResult[size];
        }
    };
}
