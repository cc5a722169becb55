/*
 * Holds a user's profile fields and carries them between components as a Parcelable. Identity
 * rests on ID alone, because equals and hashCode compare only it. NickName and FirstLetter fall
 * back to derived values when empty, and getThumbIcon turns the icon path into a 128-size variant.
 * readFromParcel and writeToParcel must keep the same field order, which differs from declaration
 * order since Status comes after Icon.
 */
package com.talrara.heqia.base

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import g.a.a.QhPYCodeUtils

open class HqUserBase : HqObject, Parcelable {
    var ID: Int = 0
    var Status: Int = 0
    var Name: String = ""
    var Level: Int = 999
    var Token: String = ""
    var NickName: String = ""
        get() {
            // An empty NickName reads as Name. Because the getter never returns the stored empty
            // value, writeToParcel writes Name in its place.
            if (field == "") {
                return Name
            } else {
                return field
            }
        }
    var MobilePhone: String = ""
    var WorkPhone: String = ""
    var Memo: String = ""
    var Email: String = ""
    var OrgName: String = ""
    var Icon: String = ""

    var FirstLetter: String = ""
        get() {
            if (TextUtils.isEmpty(field)) {
                // Derived from the first character of NickName (Name when NickName is empty);
                // empty if both are empty.
                if (NickName.isEmpty()) {
                    return ""
                }
                // The computed letter is not stored in the field, so it is worked out again on
                // every read.
                var ss = QhPYCodeUtils.getFirstLetter(NickName.first().toString())
                return ss.uppercase()
            } else {
                return field
            }
        }

    var BusinessTitle: String = ""

    constructor() : super() {

    }

    //可选构造函数
    constructor(source: Parcel) : super() {
        readFromParcel(source)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Matches equals: two users with the same ID are equal whatever their other fields hold, so
     * hashed collections keep one entry per ID.
     */
    override fun hashCode(): Int {
        return ID
    }

    override fun equals(other: Any?): Boolean {

        if (other != null && other is HqUserBase) {
            return ID == other.ID
        } else {
            return super.equals(other)
        }
    }

    fun getThumbIcon(): String {
        // The whole path is lowercased, so even an unchanged result can differ in case from Icon.
        // For example, "A/B.JPG" becomes "a/b.jpg" and then "a/b_128.jpg", while "x_64.png" comes
        // back as it is.
        var s = Icon.lowercase()

        if (s.contains("_128") || s.contains("_64")) {
            return s
        } else {
            s = s.replace(".jpg", "_128.jpg")
            s = s.replace(".png", "_128.png")
            return s
        }
    }

    /**
     * Null strings read back as empty strings.
     */
    fun readFromParcel(source: Parcel) {
        ID = source.readInt()
        Name = source.readString() ?: ""
        Level = source.readInt()
        Token = source.readString() ?: ""
        NickName = source.readString() ?: ""
        MobilePhone = source.readString() ?: ""
        WorkPhone = source.readString() ?: ""
        Memo = source.readString() ?: ""
        Email = source.readString() ?: ""
        OrgName = source.readString() ?: ""
        Icon = source.readString() ?: ""
        Status = source.readInt()
        BusinessTitle = source.readString() ?: ""
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ID)
        dest.writeString(Name)
        dest.writeInt(Level)
        dest.writeString(Token)
        dest.writeString(NickName)
        dest.writeString(MobilePhone)
        dest.writeString(WorkPhone)
        dest.writeString(Memo)
        dest.writeString(Email)
        dest.writeString(OrgName)
        dest.writeString(Icon)
        dest.writeInt(Status)
        dest.writeString(BusinessTitle)

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HqUserBase?> = object : Parcelable.Creator<HqUserBase?> {
            override fun createFromParcel(source: Parcel?): HqUserBase? {
                if (source != null) {
                    return HqUserBase(source) //使用我们定义的构造函数
                } else {
                    return null
                }
            }

            override fun newArray(size: Int): Array<HqUserBase?> {
                return arrayOfNulls(size) //创建指定长度的HqUserBase数组
            }
        }
    }

}
