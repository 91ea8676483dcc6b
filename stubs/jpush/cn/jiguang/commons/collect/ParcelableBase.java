// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A /proc file read whole into content, parcelable as that text. */
public abstract class ParcelableBase implements Parcelable {
    public final String content;

    protected ParcelableBase(String path) throws IOException {
        this.content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
    }

    protected ParcelableBase(Parcel parcel) {
        this.content = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(content);
    }
}
