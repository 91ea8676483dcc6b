// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

/** One line of /proc/<pid>/cgroup, "id:controllers:path"; content holds the controllers. */
public final class CgroupEntry implements Parcelable {
    public static final Parcelable.Creator<CgroupEntry> CREATOR = new Parcelable.Creator<CgroupEntry>() {
        @Override
        public CgroupEntry createFromParcel(Parcel parcel) {
            return new CgroupEntry(parcel.readInt(), parcel.readString(), parcel.readString());
        }

        @Override
        public CgroupEntry[] newArray(int size) {
            return new CgroupEntry[size];
        }
    };
    public final int id;
    public final String content;
    public final String path;

    public CgroupEntry(String line) {
        String[] parts = line.split(":", 3);
        this.id = Integer.parseInt(parts[0]);
        this.content = parts[1];
        this.path = parts[2];
    }

    private CgroupEntry(int id, String content, String path) {
        this.id = id;
        this.content = content;
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(content);
        parcel.writeString(path);
    }
}
