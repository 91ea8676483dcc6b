// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

/** Rebuilds a ProcStatus from its parcel. */
public final class ProcStatusCreator implements Parcelable.Creator<ProcStatus> {
    @Override
    public ProcStatus createFromParcel(Parcel parcel) {
        return new ProcStatus(parcel, (byte) 0);
    }

    @Override
    public ProcStatus[] newArray(int size) {
        return new ProcStatus[size];
    }
}
