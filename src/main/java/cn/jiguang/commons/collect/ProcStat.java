/*
 * Reads a process's /proc/<pid>/stat line through ParcelableBase, splits it on whitespace, and
 * exposes selected columns as typed getters. It can be passed as a Parcelable: writeToParcel
 * writes the split fields after the base data, and the Parcel constructor reads them back in the
 * same order.
 */
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public final class ProcStat extends ParcelableBase {
    public static final Parcelable.Creator<ProcStat> CREATOR = new ProcStatCreator();
    /**
     * Zero-based tokens of the stat line, so index n is field n+1; for example, fields[13] is the
     * 14th field.
     */
    private final String[] fields;

    private ProcStat(String str) throws IOException {
        super(str);
        this.fields = this.content.split("\\s+");
    }

    /**
     * Reads the string array after the base class has consumed its part, mirroring the order used
     * by writeToParcel.
     */
    private ProcStat(Parcel parcel) {
        super(parcel);
        this.fields = parcel.createStringArray();
    }

    public ProcStat(Parcel parcel, byte marker) {
        this(parcel);
    }

    public static ProcStat read(int i) throws IOException {
        return new ProcStat("/proc/" + i + "/stat");
    }

    public final String getName() {
        // Strips the parentheses around the name, so "(sh)" becomes "sh".
        return this.fields[1].replace("(", "").replace(")", "");
    }

    public final char getState() {
        return this.fields[2].charAt(0);
    }

    /**
     * Out-of-range indexes throw ArrayIndexOutOfBoundsException and non-numeric tokens throw
     * NumberFormatException. None of the getters catch these.
     */
    public final int getFlags() {
        return Integer.parseInt(this.fields[8]);
    }

    public final long getUtime() {
        return Long.parseLong(this.fields[13]);
    }

    public final long getStime() {
        return Long.parseLong(this.fields[14]);
    }

    public final long getCutime() {
        return Long.parseLong(this.fields[15]);
    }

    public final long getCstime() {
        return Long.parseLong(this.fields[16]);
    }

    public final long getPriority() {
        return Long.parseLong(this.fields[17]);
    }

    public final long getNumThreads() {
        return Long.parseLong(this.fields[19]);
    }

    public final long getStartTime() {
        return Long.parseLong(this.fields[21]);
    }

    public final long getVsize() {
        return Long.parseLong(this.fields[22]);
    }

    public final int getRtPriority() {
        return Integer.parseInt(this.fields[39]);
    }

    public final int getPolicy() {
        return Integer.parseInt(this.fields[40]);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeStringArray(this.fields);
    }
}
