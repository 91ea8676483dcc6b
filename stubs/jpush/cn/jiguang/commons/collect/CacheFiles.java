// Stand-in for part of the JPush client SDK (no registry serves it): written from the calls in cn/jiguang/commons/collect.
package cn.jiguang.commons.collect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The file tier: one file per collect id under the app's files dir. */
public final class CacheFiles {
    private CacheFiles() {
    }

    public static String getPath(int id) {
        return new File(new File(ContextHolder.getContext().getFilesDir(), "jcollect"), String.valueOf(id)).getPath();
    }

    public static String read(String path) {
        try {
            File f = new File(path);
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void delete(String path) {
        new File(path).delete();
    }
}
