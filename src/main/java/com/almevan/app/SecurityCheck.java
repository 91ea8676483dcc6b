/*
 * Runs a one-time self-check of the installed app on a background thread. It compares the signing
 * certificate's SHA-256 digest with a fixed value. It also looks for an attached debugger,
 * instrumentation library names in the process memory map, and a listening local port. A signature
 * mismatch or an instrumentation hit posts a message to the main thread through
 * PushRegistrationTask. Root and emulator signs are only logged. init uses the volatile done flag
 * so that only its first call starts the security-check thread.
 */
package com.almevan.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 应用自检：签名校验、调试/注入工具检测、root/模拟器风险提示。
 * 在后台线程执行。
 */
public abstract class SecurityCheck {
    // 官方发布签名证书 SHA-256
    private static final String EXPECTED_CERT_SHA256 =
            "b4c4073141a08ce76e512013e1ea7156e774a0a93805438b9287e37828f62560";

    /**
     * volatile so a value written on one thread is seen by init on others; once it is true, init
     * returns at once.
     */
    public static volatile boolean done = false;

    public static void init(final Application app) {
        if (done) return;
        done = true;
        new Thread(new ActionRunnable4(23, app), "security-check").start();
    }

    public static void runSecurityChecks(Context ctx) {
        // All four checks run first. When the signature or instrumentation check fails, the root
        // and emulator results are computed but never logged.
        boolean sigOk = checkSignature(ctx);
        boolean tampered = !sigOk;
        boolean hooked = detectInstrumentation();
        boolean rooted = detectRoot();
        boolean emulator = detectEmulator();
        if (!sigOk || hooked) {
            Log.w("AlmevanSecurity", "tampered=" + tampered + " hooked=" + hooked);
            // When both checks fail, the modified-package message is chosen over the debugging
            // message.
            String msg = !sigOk
                    ? "应用安装包已被修改，请从官方渠道重新下载。"
                    : "检测到调试或注入工具，应用无法正常运行。";
            // The message goes to PushRegistrationTask with code 1 on the main looper, because
            // this method runs on the background thread.
            new Handler(Looper.getMainLooper()).post(new PushRegistrationTask(ctx, msg, 1));
            return;
        }
        if (rooted) Log.w("AlmevanSecurity", "root detected (warn only)");
        if (emulator) Log.w("AlmevanSecurity", "emulator detected (warn only)");
    }

    private static boolean checkSignature(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            byte[] certBytes = null;
            // On API 28 and later SigningInfo is read. With several signers the current APK
            // signers are used; otherwise the signing history is used. Either way only the first
            // entry is taken.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo != null) {
                    Signature[] sigs = info.signingInfo.hasMultipleSigners()
                            ? info.signingInfo.getApkContentsSigners()
                            : info.signingInfo.getSigningCertificateHistory();
                    if (sigs != null && sigs.length > 0) certBytes = sigs[0].toByteArray();
                }
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (info.signatures != null && info.signatures.length > 0) {
                    certBytes = info.signatures[0].toByteArray();
                }
            }
            // If no certificate can be found, the check counts as a failed signature.
            if (certBytes == null) return false;
            // The certificate is parsed as X.509 and re-encoded to DER. It is then hashed with
            // SHA-256 and written as lowercase hex, two digits per byte, giving 64 characters. The
            // comparison ignores case.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certBytes));
            byte[] der = cert.getEncoded();
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder hex = new StringBuilder(sha.length * 2);
            for (byte b : sha) hex.append(String.format("%02x", b));
            return EXPECTED_CERT_SHA256.equalsIgnoreCase(hex.toString());
        } catch (Throwable t) {
            Log.w("AlmevanSecurity", "signature check failed: " + t);
            return false;
        }
    }

    private static boolean detectInstrumentation() {
        try {
            // Errors while reading the debugger state are ignored, so the remaining checks still
            // run.
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;
        } catch (Throwable ignored) {}
        // /proc/self/maps 中出现 frida/xposed/substrate 痕迹视为被注入
        BufferedReader br = null;
        String maps = null;
        try {
            // Reading stops once the buffer passes 200,000 characters, so mappings after that
            // point are not searched. A read failure leaves maps null and skips the name search.
            br = new BufferedReader(new FileReader("/proc/self/maps"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
                if (sb.length() > 200_000) break; // 限量读取，防异常大文件
            }
            maps = sb.toString();
        } catch (Throwable ignored) {
        } finally {
            if (br != null) {
                try { br.close(); } catch (Throwable ignored) {}
            }
        }
        if (maps != null) {
            // The name search ignores case and covers the whole text that was read.
            String lower = maps.toLowerCase();
            if (lower.contains("frida") || lower.contains("xposed") || lower.contains("substrate")) {
                return true;
            }
        }
        // Frida 默认服务端口
        try {
            // A connection that succeeds within 150 ms counts as detection. A refused or timed-out
            // connect throws, and the exception is ignored.
            Socket s = new Socket();
            s.connect(new InetSocketAddress("127.0.0.1", 27042), 150);
            s.close();
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean detectRoot() {
        // A file at any one of these fixed su paths counts as root. Errors from exists() are
        // skipped for that path.
        String[] paths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
        };
        for (String p : paths) {
            try { if (new File(p).exists()) return true; } catch (Throwable ignored) {}
        }
        String tags = Build.TAGS;
        // Failing the path checks, a build whose tags contain test-keys also counts as root.
        return tags != null && tags.contains("test-keys");
    }

    private static boolean detectEmulator() {
        // Null build fields become empty strings so the substring tests cannot throw. Any single
        // match marks an emulator, and each match is case-sensitive.
        String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String hw = Build.HARDWARE == null ? "" : Build.HARDWARE;
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
        return fp.startsWith("generic")
                || fp.contains("vbox")
                || fp.contains("emulator")
                || model.contains("sdk")
                || model.contains("Emulator")
                || hw.contains("goldfish")
                || hw.contains("ranchu")
                || product.contains("sdk")
                || product.contains("vbox86");
    }
}
