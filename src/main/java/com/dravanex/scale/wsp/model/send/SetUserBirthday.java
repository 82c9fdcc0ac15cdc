/*
 * Carries an optional birthday across Android Parcels as a single long of epoch milliseconds.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SetUserBirthday implements Parcelable {
  private Date birthday;

  public Date getBirthday() {
    return birthday;
  }

  public void setBirthday(Date birthday) {
    this.birthday = birthday;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // A null birthday is written as -1 so the reading side can restore null.
    dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
  }

  public SetUserBirthday() {
  }

  protected SetUserBirthday(Parcel in) {
    long tmpBirthday = in.readLong();
    // Any stored -1 becomes null, so a Date exactly one millisecond before the epoch also comes
    // back as null.
    this.birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
  }

  public static final Parcelable.Creator<SetUserBirthday> CREATOR =
      new Parcelable.Creator<SetUserBirthday>() {
        @Override public SetUserBirthday createFromParcel(Parcel source) {
          return new SetUserBirthday(source);
        }

        @Override public SetUserBirthday[] newArray(int size) {
          return new SetUserBirthday[size];
        }
      };
}
