/*
 * Holds a user index and key and carries them across Android Parcels as two ints, userIndex then
 * key; writeToParcel and the Parcel constructor must keep that order or the two values come back
 * swapped.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

public class VisitUser implements Parcelable {
  /**
   * WspSendManager.deleteUserWithDefined reads only this index, setting bit n-1 of its delete mask
   * for any n above zero, so index 2 gives 0x02.
   */
  private int userIndex;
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

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.userIndex);
    dest.writeInt(this.key);
  }

  public VisitUser() {
  }

  protected VisitUser(Parcel in) {
    this.userIndex = in.readInt();
    this.key = in.readInt();
  }

  public static final Parcelable.Creator<VisitUser> CREATOR = new Parcelable.Creator<VisitUser>() {
    @Override public VisitUser createFromParcel(Parcel source) {
      return new VisitUser(source);
    }

    @Override public VisitUser[] newArray(int size) {
      return new VisitUser[size];
    }
  };
}
