// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

/** Rebuilds a ProcStat from its parcel. */
public final class ProcStatCreator implements Parcelable.Creator<ProcStat> {
    @Override
    public ProcStat createFromParcel(Parcel parcel) {
        return new ProcStat(parcel, (byte) 0);
    }

    @Override
    public ProcStat[] newArray(int size) {
        return new ProcStat[size];
    }
}
