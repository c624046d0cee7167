/*
 * Parcelable gathering point with a name and its list of PointPerInfo people. The list travels
 * through the Parcel as a typed list and is rebuilt with PointPerInfo.CREATOR.
 */
package com.yd.anface.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 疏散集合点
 */

public class PointGroup  implements Parcelable{


    /**
     * PointName : 测试点111
     */

    private String PointName;
    private ArrayList<PointPerInfo> UserList;

    public String getPointName() {
        return PointName;
    }

    public void setPointName(String PointName) {
        this.PointName = PointName;
    }

    public ArrayList<PointPerInfo> getUserList() {
        return UserList;
    }

    public void setUserList(ArrayList<PointPerInfo> UserList) {
        this.UserList = UserList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.PointName);
        // writeTypedList writes each element with its own writeToParcel, so PointPerInfo's field
        // order also shapes this layout; a null list is written as a marker and read back as null.
        dest.writeTypedList(this.UserList);
    }

    public PointGroup() {
    }

    protected PointGroup(Parcel in) {
        this.PointName = in.readString();
        // This read must follow readString to match the write order above.
        this.UserList = in.createTypedArrayList(PointPerInfo.CREATOR);
    }

    public static final Parcelable.Creator<PointGroup> CREATOR = new Parcelable.Creator<PointGroup>() {
        @Override
        public PointGroup createFromParcel(Parcel source) {
            return new PointGroup(source);
        }

        @Override
        public PointGroup[] newArray(int size) {
            return new PointGroup[size];
        }
    };
}
