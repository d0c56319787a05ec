/*
 * Carries the update check result and can be passed between components as a Parcelable. The
 * constructor, readFromParcel and writeToParcel must all use the same field order: update_open,
 * then is_force, then update_url.
 */
package com.jaldezo.overseassdk.engine.user;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateBean implements Parcelable {

    // 0=不需要更新 1=需要更新
    private  int  update_open;

    // 是否强制更新
    private int is_force;

    // 更新地址
    private String update_url;

    public int getIs_force() {
        return is_force;
    }

    public int getUpdate_open() {
        return update_open;
    }

    public String getUpdate_url() {
        return update_url;
    }

    public void setIs_force(int is_force) {
        this.is_force = is_force;
    }

    public void setUpdate_open(int update_open) {
        this.update_open = update_open;
    }

    public void setUpdate_url(String update_url) {
        this.update_url = update_url;
    }

    public UpdateBean(){
    }
    /**
     * Reads in exactly the order writeToParcel writes. Reordering either side would shift the
     * fields, for example putting is_force into update_open.
     */
    protected UpdateBean(Parcel in) {
        this.update_open = in.readInt();
        this.is_force = in.readInt();
        this.update_url = in.readString();
    }

    /**
     * The Parcelable contract requires this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<UpdateBean> CREATOR = new Creator<UpdateBean>() {
        @Override
        public UpdateBean createFromParcel(Parcel source) {
            return new UpdateBean(source);
        }

        @Override
        public UpdateBean[] newArray(int size) {
            return new UpdateBean[size];
        }
    };

    /**
     * Refills an existing instance from a Parcel, using the same order as the constructor.
     */
    public void readFromParcel(Parcel in) {
        update_open = in.readInt();
        is_force=in.readInt();
        update_url=in.readString();
    }

    @Override
    public int describeContents() {
        // There are no file descriptors among the fields, so there are no special contents to
        // report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.update_open);
        dest.writeInt(this.is_force);
        dest.writeString(this.update_url);
    }
}
