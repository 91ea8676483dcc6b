/*
 * Parses a process's cgroup listing from /proc/<pid>/cgroup into a list of entries and carries
 * that list across Parcel boundaries. fromPid builds the path, the base class reads the file into
 * its content field, and the private constructor splits that content into lines, keeping one
 * CgroupEntry per line that parses. findByController then scans the entries for one whose own
 * content, split on commas, holds the exact controller name.
 */
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class CgroupInfo extends ParcelableBase {
    public static final Parcelable.Creator<CgroupInfo> CREATOR = new CgroupInfoCreator();
    public final ArrayList<CgroupEntry> entries;

    private CgroupInfo(String path) throws IOException {
        super(path);
        // String.split drops trailing empty strings, so a final newline adds no entry, but a blank
        // line in the middle still reaches CgroupEntry and is dropped only if that constructor
        // throws.
        String[] lines = this.content.split("\n");
        this.entries = new ArrayList();
        String[] lineArray = lines;
        int length = lines.length;

        for(int i = 0; i < length; ++i) {
            String line = lineArray[i];

            // Lines that cannot be parsed are skipped
            try {
                this.entries.add(new CgroupEntry(line));
            } catch (Throwable e) {
            }
        }

    }

    public static CgroupInfo fromPid(int pid) throws IOException {
        return new CgroupInfo("/proc/" + pid + "/cgroup");
    }

    private CgroupInfo(Parcel parcel) {
        super(parcel);
        // Reads the entries at the point where writeToParcel writes them, right after the base
        // class's fields, so the two orders must stay in step.
        this.entries = parcel.createTypedArrayList(CgroupEntry.CREATOR);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeTypedList(this.entries);
    }

    /**
     * The byte argument is ignored; this public form only forwards to the private Parcel
     * constructor.
     */
    public CgroupInfo(Parcel parcel, byte b) {
        this(parcel);
    }

    public final CgroupEntry findByController(String controller) {
        Iterator iterator = this.entries.iterator();

        while(iterator.hasNext()) {
            CgroupEntry entry = (CgroupEntry)iterator.next();
            String[] parts = entry.content.split(",");
            String[] partArray = parts;
            int length = parts.length;

            for(int i = 0; i < length; ++i) {
                String part = partArray[i];
                // Matching is exact and case-sensitive on each comma-separated piece, e.g. content
                // "cpu,cpuacct" matches "cpuacct" but not "cpu,cpuacct" or "CPU".
                if (part.equals(controller)) {
                    return entry;
                }
            }
        }

        // Null when the entry list is empty or no piece of any entry matches.
        return null;
    }
}
