/*
 * Wraps the text of /proc/<pid>/status, read by ParcelableBase and parceled only through the base
 * class, and extracts the first number on its Uid: line.
 */
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public final class ProcStatus extends ParcelableBase {
    public static final Parcelable.Creator<ProcStatus> CREATOR = new ProcStatusCreator();

    private ProcStatus(String str) throws IOException {
        super(str);
    }

    private ProcStatus(Parcel parcel) {
        super(parcel);
    }

    public ProcStatus(Parcel parcel, byte marker) {
        this(parcel);
    }

    public static ProcStatus read(int i) throws IOException {
        return new ProcStatus("/proc/" + i + "/status");
    }

    /**
     * Returns the first value after "Uid:"; for example, a line "Uid:\t10123\t10123" gives 10123.
     * If there is no Uid line or any parse error occurs, it returns -1.
     */
    public final int getUid() {
        try {
            for (String str : this.content.split("\n")) {
                if (str.startsWith("Uid:")) {
                    String str2 = str.split("Uid:")[1].trim().split("\\s+")[0];
                    return Integer.parseInt(str2);
                }
            }
            return -1;
        } catch (Throwable th) {
            return -1;
        }
    }
}
