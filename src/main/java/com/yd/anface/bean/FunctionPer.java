/*
 * Parcelable card entry for a function permission that holds a short name, user number, card ID,
 * real name and input type, all strings. writeToParcel and the Parcel constructor must keep the
 * same field order, since the Parcel holds only values in sequence. CREATOR is the hook Android
 * uses to rebuild instances.
 */
package com.yd.anface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 功能权限读写卡
 */

public class FunctionPer implements Parcelable{


    /**
     * ShortName : 救生通道
     * CardID : 1
     * Inputtype : 1
     */

    private String ShortName;
    private String UserNO;
    private String CardID;
    private String RealName;
    private String Inputtype;

    public String getShortName() {
        return ShortName;
    }

    public void setShortName(String ShortName) {
        this.ShortName = ShortName;
    }

    public String getUserNO() {
        return UserNO;
    }

    public void setUserNO(String UserNO) {
        this.UserNO = UserNO;
    }

    public String getCardID() {
        return CardID;
    }

    public void setCardID(String CardID) {
        this.CardID = CardID;
    }

    public String getRealName() {
        return RealName;
    }

    public void setRealName(String RealName) {
        this.RealName = RealName;
    }

    public String getInputtype() {
        return Inputtype;
    }

    public void setInputtype(String Inputtype) {
        this.Inputtype = Inputtype;
    }



    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor; a new field has to be
        // added at the same position in both.
        dest.writeString(this.ShortName);
        dest.writeString(this.UserNO);
        dest.writeString(this.CardID);
        dest.writeString(this.RealName);
        dest.writeString(this.Inputtype);
    }

    public FunctionPer() {
    }

    /**
     * Fields are read back in the exact order writeToParcel wrote them, and a null string
     * round-trips as null.
     */
    protected FunctionPer(Parcel in) {
        this.ShortName = in.readString();
        this.UserNO = in.readString();
        this.CardID = in.readString();
        this.RealName = in.readString();
        this.Inputtype = in.readString();
    }

    /**
     * Android looks this field up by its name to rebuild instances; newArray lets it allocate
     * typed arrays.
     */
    public static final Creator<FunctionPer> CREATOR = new Creator<FunctionPer>() {
        @Override
        public FunctionPer createFromParcel(Parcel source) {
            return new FunctionPer(source);
        }

        @Override
        public FunctionPer[] newArray(int size) {
            return new FunctionPer[size];
        }
    };
}
