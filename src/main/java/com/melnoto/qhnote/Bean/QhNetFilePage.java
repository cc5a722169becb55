/*
 * Describes one page of a network notebook and lets it pass between Android components as a
 * Parcelable. Only Url, Width and Height go through the parcel, written and read in that order.
 */
package com.melnoto.qhnote.Bean;

import android.os.Parcel;
import android.os.Parcelable;

public class QhNetFilePage extends QhObject implements Parcelable {

    public static final Creator<QhNetFilePage> CREATOR = new Creator<QhNetFilePage>() {

        @Override
        public QhNetFilePage createFromParcel(Parcel source) {
            QhNetFilePage page = new QhNetFilePage();
            page.ReadingFromParcel(source);
            return page;
        }

        @Override
        public QhNetFilePage[] newArray(int size) {
            return new QhNetFilePage[size];
        }
    };

    /** 地址 */
    public String Url;

    /** 宽度 */
    public int Width;

    /** 高度 */
    public int Height;

    /** 类型 */
    public int Type;

    /**
     * The reads must follow the same order as writeToParcel, otherwise values land in the wrong
     * fields.
     */
    protected void ReadingFromParcel(Parcel parcel) {
        Url = parcel.readString();
        Width = parcel.readInt();
        Height = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(Url);
        parcel.writeInt(Width);
        parcel.writeInt(Height);
    }
}
