/*
 * Holds one menu entry and is Parcelable, so it can travel inside a Bundle or Intent.
 */
package com.tallevel.sociales.objects

import android.os.Parcel
import android.os.Parcelable

/**
 * An entry of a sections menu (id, name, feed url).
 */
class MenuItem() : Parcelable {
    var id: Int = 0
    var name: String? = null
    var url: String? = null

    /**
     * Fields are read in the same order that writeToParcel writes them; changing one order without
     * the other mixes up the values.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        name = parcel.readString()
        url = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(url)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR so that Android finds it as the static creator field.
     */
    companion object CREATOR : Parcelable.Creator<MenuItem> {
        override fun createFromParcel(parcel: Parcel): MenuItem = MenuItem(parcel)

        override fun newArray(size: Int): Array<MenuItem?> = arrayOfNulls(size)
    }
}
