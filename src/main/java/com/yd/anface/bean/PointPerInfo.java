/*
 * Parcelable record of one person at a gathering point that holds a user number, real name, card
 * ID, two face fields, a photo collection and a card collection, all kept as strings. It is
 * carried inside PointGroup's user list, so writeToParcel and the Parcel constructor define part
 * of that list's layout. The getters and setters only store and return values.
 */
package com.yd.anface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 集合点人员信息
 */

public class PointPerInfo implements Parcelable {


    /**
     * UserNO : test
     * TrueName : 测试
     * CardCollection :
     * FaceAndroid : 3
     * FaceIos : 3
     * PhotoCollection : 0234567890-oiglkhogft
     */

    private String UserNO;
    private String TrueName;
    private String CardID;
    private String FaceAndroid;
    private String PhotoCollection;
    private String FaceIos;
    private String CardCollection;

    public String getUserNO() {
        return UserNO;
    }

    public void setUserNO(String UserNO) {
        this.UserNO = UserNO;
    }

    public String getTrueName() {
        return TrueName;
    }

    public void setTrueName(String TrueName) {
        this.TrueName = TrueName;
    }

    public String getCardID() {
        return CardID;
    }

    public void setCardID(String CardID) {
        this.CardID = CardID;
    }

    public String getFaceAndroid() {
        return FaceAndroid;
    }

    public String getPhotoCollection() {
        return PhotoCollection;
    }

    public void setPhotoCollection(String PhotoCollection) {
        this.PhotoCollection = PhotoCollection;
    }

    public void setFaceAndroid(String FaceAndroid) {
        this.FaceAndroid = FaceAndroid;
    }

    public String getFaceIos() {
        return FaceIos;
    }

    public void setFaceIos(String FaceIos) {
        this.FaceIos = FaceIos;
    }

    public String getCardCollection() {
        return CardCollection;
    }

    public void setCardCollection(String CardCollection) {
        this.CardCollection = CardCollection;
    }



    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from the order of the getters, and the Parcel constructor must
        // follow this sequence exactly.
        dest.writeString(this.UserNO);
        dest.writeString(this.TrueName);
        dest.writeString(this.CardID);
        dest.writeString(this.FaceAndroid);
        dest.writeString(this.PhotoCollection);
        dest.writeString(this.FaceIos);
        dest.writeString(this.CardCollection);
    }

    public PointPerInfo() {
    }

    /**
     * Reading a field out of order would shift values into the wrong fields without any error,
     * since the Parcel stores only sequential strings.
     */
    protected PointPerInfo(Parcel in) {
        this.UserNO = in.readString();
        this.TrueName = in.readString();
        this.CardID = in.readString();
        this.FaceAndroid = in.readString();
        this.PhotoCollection = in.readString();
        this.FaceIos = in.readString();
        this.CardCollection = in.readString();
    }

    /**
     * PointGroup passes this CREATOR to createTypedArrayList to rebuild each element of its user
     * list.
     */
    public static final Parcelable.Creator<PointPerInfo> CREATOR = new Parcelable.Creator<PointPerInfo>() {
        @Override
        public PointPerInfo createFromParcel(Parcel source) {
            return new PointPerInfo(source);
        }

        @Override
        public PointPerInfo[] newArray(int size) {
            return new PointPerInfo[size];
        }
    };
}
