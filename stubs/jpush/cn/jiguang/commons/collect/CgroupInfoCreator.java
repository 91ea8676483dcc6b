// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

/** Rebuilds a CgroupInfo from its parcel. */
public final class CgroupInfoCreator implements Parcelable.Creator<CgroupInfo> {
    @Override
    public CgroupInfo createFromParcel(Parcel parcel) {
        return new CgroupInfo(parcel, (byte) 0);
    }

    @Override
    public CgroupInfo[] newArray(int size) {
        return new CgroupInfo[size];
    }
}
