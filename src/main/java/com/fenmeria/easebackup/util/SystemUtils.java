/*
 * Static helpers for the backup app that cover file-tree sizing, copying and deletion, bitmap to
 * PNG and Base64 conversion, dom4j XML output, running busybox applets through RootTools shells,
 * and Android navigation, settings and connectivity shortcuts. The shell helpers try the busybox
 * binary in the app's files directory first and fall back to a system busybox only when that
 * attempt fails and the needed applet is present. installBusybox must have placed and marked that
 * binary executable before the built-in path can succeed; otherwise each call depends on the
 * fallback. Failures of shell work are reported as analytics events and debug log lines. The class
 * keeps no fields, so every method works only from its arguments and platform state.
 */
package com.fenmeria.easebackup.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.google.analytics.tracking.android.EasyTracker;
import com.microlog4android.LoggerFactory;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;
import com.fenmeria.easebackup.action.AppRestoreAction;
import com.fenmeria.easebackup.data.AppEntry;
import com.fenmeria.easebackup.data.AppInfo;
import com.fenmeria.easebackup.data.AppType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class SystemUtils {

    /**
     * Treats null the same as an empty collection, so collectionHashCode and findHomeLauncherApp
     * need no separate null check.
     */
    public static boolean isCollectionEmpty(Collection<?> c) {
        return c == null || c.size() <= 0;
    }

    /**
     * Delegates to the platform Formatter, which picks the unit and rounding for the context's
     * locale.
     */
    public static String formatFileSize(Context context, long sizeBytes) {
        return Formatter.formatFileSize(context, sizeBytes);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads the launcher icon of an APK that need not be installed, using reflection on hidden
     * framework classes. PackageParser parses the archive to get ApplicationInfo.icon, a resource
     * id that only means something inside that APK. A fresh AssetManager pointed at the APK then
     * backs a new Resources built with the caller's display metrics and configuration, so the id
     * resolves against the APK's resources. Any reflective failure ends in the catch and a null
     * result.
     */
    public static Drawable loadApkIcon(Context context, File apkFile) {
        if (null == context || null == apkFile || !apkFile.exists()) {
            return null;
        }
        String sourcePath = apkFile.getAbsolutePath();
        Drawable ret = null;
        try {
            Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
            Object packageParser = packageParserClass.getConstructor(String.class).newInstance(sourcePath);
            Method parsePackageMethod = packageParserClass.getDeclaredMethod("parsePackage", File.class, String.class, DisplayMetrics.class, int.class);
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            // Flags 0 requests default parsing. The returned package object carries the parsed
            // manifest data.
            Object pkg = parsePackageMethod.invoke(packageParser, apkFile, sourcePath, metrics, 0);

            // The parsed package's applicationInfo field holds the icon id used at the end.
            Field appInfoField = pkg.getClass().getDeclaredField("applicationInfo");
            ApplicationInfo appInfo = (ApplicationInfo) appInfoField.get(pkg);
            Class<?> assetMagClass = Class.forName("android.content.res.AssetManager");
            Object assetMag = assetMagClass.getConstructor().newInstance();
            Method assetMagPathMethod = assetMagClass.getDeclaredMethod("addAssetPath", String.class);
            assetMagPathMethod.invoke(assetMag, sourcePath);
            Resources res = context.getResources();
            // The constructor is looked up by the runtime classes of the three arguments that are
            // passed next.
            Constructor<?> resConstructor = Resources.class.getConstructor(assetMag.getClass(),
                    res.getDisplayMetrics().getClass(), res.getConfiguration().getClass());
            Resources newRes = (Resources) resConstructor.newInstance(assetMag, res.getDisplayMetrics(),
                    res.getConfiguration());
            return newRes.getDrawable(appInfo.icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so ret is still null here.
        return ret;
    }

    /**
     * Sums sizes depth-first. A directory contributes the total of its children and a file its
     * length. Null, missing or unlistable entries count as 0. Example: a directory holding a
     * 100-byte file and a subdirectory with a 50-byte file yields 150.
     */
    public static long getFileSize(File file) {
        long length = 0;
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                if (null != fileList && fileList.length > 0) {
                    for (File subFile : fileList) {
                        length += getFileSize(subFile);
                    }
                }
            } else {
                length += file.length();
            }
        }

        return length;
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory.
     * Return values are ignored, so a partial failure leaves files behind without any signal.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] subFileList = file.listFiles();
                if (null != subFileList && subFileList.length > 0) {
                    for (File subFile : subFileList) {
                        deleteRecursively(subFile);
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Removes everything inside dirFile, and the directory itself only when deleteSelf is true. A
     * null, missing or non-directory argument does nothing.
     */
    public static void clearDirectory(File dirFile, boolean deleteSelf) {
        if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
            File[] subFileList = dirFile.listFiles();
            if (null != subFileList && subFileList.length > 0) {
                for (File subFile : subFileList) {
                    deleteRecursively(subFile);
                }
            }

            if (deleteSelf) {
                dirFile.delete();
            }
        }
    }

    /**
     * Copies one file into destFileDir under destFileName, creating the directory chain when
     * needed. FileOutputStream truncates any existing target. Returns false for a missing source,
     * a directory that cannot be made, or any IOException. Returns true only after the full copy
     * and both closes.
     */
    public static boolean copyFileTo(File srcFile, File destFileDir, String destFileName) {
        boolean ret = false;
        if (null == srcFile || !srcFile.exists()) {
            return ret;
        }
        if (null == destFileDir || (!destFileDir.exists() && !destFileDir.mkdirs())) {
            return ret;
        }
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(srcFile));
            try {
                byte[] buf = new byte[8192];
                int len;
                OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(destFileDir, destFileName)));
                try {
                    // read returns -1 at end of stream. With a non-empty buffer it blocks until at
                    // least one byte is available, so the loop ends only at end of input.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    // The nested finally blocks close both streams even when a write throws, the
                    // output first and then the input.
                    out.close();
                }
            } finally {
                in.close();
            }
            // Set only when no IOException escaped the copy or the closes.
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the result. Returns null
     * for a null bitmap or when closing the stream fails.
     */
    public static byte[] bitmapToPng(Bitmap bitmap) {
        byte[] ret = null;
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    ret = out.toByteArray();
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                ret = null;
            }
        }
        return ret;
    }

    public static Bitmap decodeBitmap(byte[] src) {
        // BitmapFactory also returns null for bytes it cannot decode, so callers must handle null
        // either way.
        return (null != src && src.length >= 1) ? BitmapFactory.decodeByteArray(src, 0, src.length) : null;
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the bytes free to the app on the filesystem that holds path. Gives 0 for an empty
     * path or when StatFs cannot be built for it.
     */
    public static long getAvailableBytes(String path) {
        long ret = 0;
        if (!TextUtils.isEmpty(path)) {
            StatFs stat = null;
            try {
                stat = new StatFs(path);
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
            // The cast to long happens before the multiply, which avoids int overflow. For
            // example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is beyond the int
            // range.
            ret = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        return ret;
    }

    // Runs an applet of the busybox found on the system path.
    public static CommandResult execNativeBusybox(Context context, String util, String parameter, int timeout,
            boolean useRoot) {
        CommandResult ret = null;
        // The parameter string reaches the shell unchanged, so callers must quote any path in it
        // themselves (see shellQuote).
        String COMMAND = "busybox " + util + " " + parameter;
        try {
            // CommandCapture collects the command's output, which is read back through toString
            // below.
            Command cmd = new CommandCapture(0, COMMAND);
            if (useRoot) {
                Shell.startRootShell().add(cmd);
            } else {
                Shell.startShell().add(cmd);
            }
            // Blocks for up to timeout milliseconds waiting for the exit status.
            int retvalue = cmd.exitCode(timeout);
            ret = new CommandResult(retvalue, cmd.toString());
        } catch (Exception e) {
            EasyTracker.getTracker().sendException(stackTraceToString(e), false);
            e.printStackTrace();
        }
        return ret;
    }

    // Runs an applet of the busybox binary installed in the app's files directory.
    public static CommandResult execBuiltinBusybox(Context context, String util, String parameter, int timeout,
            boolean useRoot) {
        CommandResult ret = null;
        String filesDir = null;
        try {
            // The canonical form resolves symlinks, so the binary path handed to the shell is
            // absolute.
            filesDir = context.getFilesDir().getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return ret;
        }
        if (filesDir == null) {
            return ret;
        }
        StringBuilder BUSYBOX = new StringBuilder();
        // The binary expected here is the one installBusybox copies to files/busybox.
        BUSYBOX.append(filesDir + "/busybox");
        BUSYBOX.append(" ");

        StringBuilder COMMAND = new StringBuilder();
        COMMAND.append(BUSYBOX).append(util).append(" ").append(parameter);

        try {
            // The command runs in a root shell or a normal shell depending on useRoot, the same
            // way as in execNativeBusybox.
            Command cmd = new CommandCapture(0, COMMAND.toString());
            if (useRoot) {
                Shell.startRootShell().add(cmd);
            } else {
                Shell.startShell().add(cmd);
            }
            int retvalue = cmd.exitCode(timeout);
            ret = new CommandResult(retvalue, cmd.toString());
        } catch (Exception e) {
            EasyTracker.getTracker().sendException(stackTraceToString(e), false);
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Each call also sends an analytics event, so repeated checks send repeated events.
     */
    public static boolean isNativeBusyboxAvailable() {
        boolean ret = RootTools.isBusyboxAvailable();
        if (ret) {
            EasyTracker.getTracker().sendEvent("Native Busybox", "Binary", "Available", null);
        } else {
            EasyTracker.getTracker().sendEvent("Native Busybox", "Binary", "Unavailable", null);
        }
        return ret;
    }

    private static boolean isAppletAvailable(String box, String util) {
        // RootTools reports whether the applet util is provided by the named box binary.
        return RootTools.hasUtil(util, box);
    }

    /**
     * Checks the applet in the system busybox and records the outcome as an analytics event on
     * every call.
     */
    public static boolean isUtilAvailable(String util) {
        boolean ret = isAppletAvailable("busybox", util);
        if (ret) {
            EasyTracker.getTracker().sendEvent("Native Busybox", "Util", util + " available", null);
        } else {
            EasyTracker.getTracker().sendEvent("Native Busybox", "Util", util + " unavailable", null);
        }
        return ret;
    }

    /**
     * Wraps arg in single quotes so the shell sees one literal word. An embedded quote closes the
     * string, adds an escaped quote and reopens it, so a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Builds a gzip-compressed tar of includes at dest. Only dest is quoted. includes and excludes
     * are appended raw, so each can carry several shell words such as multiple paths or exclude
     * options. Success depends only on the exit code of the last attempt.
     */
    public static boolean createTarArchive(Context context, String includes, String dest, String excludes, int timeout,
            boolean useRoot) {
        String PARAMETERS = "-czf " + shellQuote(dest) + " " + includes;
        if (!TextUtils.isEmpty(excludes)) {
            PARAMETERS += (" " + excludes);
        }
        CommandResult result = execBuiltinBusybox(context, "tar", PARAMETERS, timeout, useRoot);
        // A null result (exception or timeout) and a non-zero exit both count as failure and lead
        // to the fallback.
        if (result == null || result.getExitCode() != 0) {
            if (result != null) {
                LoggerFactory.getLogger().debug("Built-in Busybox pack result = " + result.getOutput());
                EasyTracker.getTracker().sendEvent("BusyBox Error", "Built-in", result.getOutput(), null);
            }
            // Availability is checked only after the built-in attempt fails. Short-circuiting
            // skips the applet check, and its analytics event, when no system busybox exists.
            if (isNativeBusyboxAvailable() && isUtilAvailable("tar")) {
                result = execNativeBusybox(context, "tar", PARAMETERS, timeout, useRoot);
                if (result == null || result.getExitCode() != 0) {
                    if (result != null) {
                        LoggerFactory.getLogger().debug("Native Busybox pack result = " + result.getOutput());
                        EasyTracker.getTracker().sendEvent("BusyBox Error", "Native", result.getOutput(), null);
                    }
                }
            }
        }

        // True only when the final attempt exited with 0.
        return (result == null || result.getExitCode() != 0) ? false : true;

    }

    /**
     * Extracts a gzip-compressed tar with the same built-in-then-system fallback as
     * createTarArchive. dest, when given, is appended unquoted after the quoted archive path.
     */
    public static boolean extractTarArchive(Context context, String tarFilePath, String dest, int timeout,
            boolean useRoot) {
        String PARAMETERS = "-zxf " + shellQuote(tarFilePath);
        if (!TextUtils.isEmpty(dest)) {
            PARAMETERS += (" " + dest);
        }
        CommandResult result = execBuiltinBusybox(context, "tar", PARAMETERS, timeout, useRoot);
        if (result == null || result.getExitCode() != 0) {
            if (result != null) {
                LoggerFactory.getLogger().debug("Built-in Busybox pack result = " + result.getOutput());
                EasyTracker.getTracker().sendEvent("BusyBox Error", "Built-in", result.getOutput(), null);
            }
            if (isNativeBusyboxAvailable() && isUtilAvailable("tar")) {
                result = execNativeBusybox(context, "tar", PARAMETERS, timeout, useRoot);
                if (result == null || result.getExitCode() != 0) {
                    if (result != null) {
                        LoggerFactory.getLogger().debug("Native Busybox pack result = " + result.getOutput());
                        EasyTracker.getTracker().sendEvent("BusyBox Error", "Native", result.getOutput(), null);
                    }
                }
            }
        }
        // As in createTarArchive, only an exit code of 0 on the last attempt counts as success.
        return (result == null || result.getExitCode() != 0) ? false : true;
    }

    /**
     * Hashes the file with md5sum in a root shell with a 5-second limit, trying built-in then
     * system busybox. md5sum prints the hash, then spaces and the path, so the first
     * space-separated token is the hash. Returns null for bad input or when neither run exits with
     * 0.
     */
    public static String computeMd5(Context context, File file) {
        if (context == null || file == null || !file.exists()) {
            return null;
        }
        String md5 = null;
        CommandResult result = execBuiltinBusybox(context, "md5sum", shellQuote(file.getAbsolutePath()), 5000, true);
        if (result == null || result.getExitCode() != 0) {
            if (isNativeBusyboxAvailable() && isUtilAvailable("md5sum")) {
                result = execNativeBusybox(context, "md5sum", shellQuote(file.getAbsolutePath()), 5000, true);
            }
        }
        if (result != null && result.getExitCode() == 0) {
            // Splitting on a single space takes the hash as token 0 whatever follows it.
            String[] parts = result.getOutput().split(" ");
            if (parts != null && parts.length >= 1) {
                md5 = parts[0];
            }
        }
        return md5;
    }

    /**
     * Tries RootTools.copyFile first, without remounting. Only when that fails does it run the
     * built-in busybox cp in a root shell with a two-minute limit. Flags: f always, r for a
     * directory source, p when preserving attributes, and L to follow symlinks. Example: a
     * directory copied with preserveAttributes runs cp -frpL 'src' 'dest'.
     */
    public static boolean copyWithBusybox(Context context, String srcPath, String destPath, boolean preserveAttributes) {
        if (!RootTools.copyFile(srcPath, destPath, false, preserveAttributes)) {
            String filesDir = null;
            StringBuilder COMMAND = new StringBuilder();
            int timeout = 2 * 60 * 1000;// two minutes
            try {
                filesDir = context.getFilesDir().getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // File.isDirectory returns false when the app cannot see the path, in which case r is
            // not added.
            boolean source_is_folder = new File(srcPath).isDirectory();
            if (filesDir != null) {
                try {
                    String BIN = "busybox";
                    COMMAND.append(filesDir + "/" + BIN + " ");
                    COMMAND.append("cp -f");
                    if (source_is_folder) {
                        COMMAND.append("r");
                    }
                    if (preserveAttributes) {
                        COMMAND.append("p");
                    }
                    COMMAND.append("L");
                    COMMAND.append(" ").append(shellQuote(srcPath)).append(" ").append(shellQuote(destPath));
                    Command cmd = new CommandCapture(0, COMMAND.toString());
                    Shell.startRootShell().add(cmd);
                    int retval = cmd.exitCode(timeout);
                    if (retval != 0) {
                        LoggerFactory.getLogger().debug("Built-in Busybox copy result = " + cmd.toString());
                        EasyTracker.getTracker().sendEvent("Backup Error", "Busybox Copy Failed", cmd.toString(), null);
                    }
                    // Returns the exit status of the busybox cp. Exceptions fall through to the
                    // false below.
                    return retval == 0;
                } catch (Exception e) {
                    LoggerFactory.getLogger().debug(stackTraceToString(e));
                    e.printStackTrace();
                }
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * Keeps files/busybox identical to the bundled asset. Checksums of the installed file (null if
     * absent) and of the asset are compared. On a mismatch the asset is copied over the file and
     * marked executable with chmod 755 in a non-root shell. Equal checksums mean nothing is
     * written, so repeated calls are cheap.
     */
    public static void installBusybox(Context context) {
        String assetName = null;
        if (!TextUtils.isEmpty(Build.CPU_ABI) && Build.CPU_ABI.toLowerCase().startsWith("armeabi")) {
            assetName = "busybox.armeabi";
        }
        if (assetName == null) {
            assetName = "busybox.armeabi";
        }
        boolean isExist = true;
        File localBusyboxFile = new File(context.getFilesDir(), "busybox");
        String md5 = null;
        if (localBusyboxFile.exists()) {
            md5 = FileChecksums.fileChecksum(localBusyboxFile);
        }
        // TextUtils.equals treats two nulls as equal, so the copy is also skipped when both
        // checksums are null.
        if (!(TextUtils.equals(md5, FileChecksums.assetChecksum(context, assetName)))) {
            try {
                InputStream in = context.getAssets().open(assetName);
                try {
                    byte[] buf = new byte[8192];
                    int len;
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(context.getFilesDir(),
                            "busybox")));
                    try {
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy skips the chmod, leaving the file as it is.
                isExist = false;
            }
            if (isExist) {
                CommandCapture chmodCmd = new CommandCapture(0, "chmod 755 " + localBusyboxFile.getAbsolutePath());
                try {
                    Shell.startShell().add(chmodCmd);
                    // Waits for chmod to finish so the binary is executable before the method
                    // returns.
                    chmodCmd.waitForFinish();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs a raw command in a root shell and returns the captured output after up to timeout
     * milliseconds. The exit status is not reported. After an exception it returns whatever output
     * was captured so far.
     */
    public static String runNativeCommand(String command, int timeout) {
        Command cmd = new CommandCapture(0, command);
        try {
            Shell.startRootShell().add(cmd);
            cmd.waitForFinish(timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmd.toString();
    }

    /**
     * Writes pretty-printed UTF-8. The caller owns the returned writer and must close it, which
     * also closes the file stream.
     */
    public static XMLWriter createXmlWriter(File outFile) throws IOException {
        OutputFormat outformat = OutputFormat.createPrettyPrint();
        outformat.setEncoding("UTF-8");
        return new XMLWriter(new FileOutputStream(outFile), outformat);
    }

    /**
     * Same as createXmlWriter, except the file stream is first passed through EncodedStreams.wrap.
     */
    public static XMLWriter createEncodedXmlWriter(File outFile) throws IOException {
        OutputFormat outformat = OutputFormat.createPrettyPrint();
        outformat.setEncoding("UTF-8");
        return new XMLWriter(EncodedStreams.wrap(new FileOutputStream(outFile)), outformat);
    }

    /**
     * A null document writes nothing and leaves outFile untouched. The writer is closed even if
     * writing throws.
     */
    public static void writeXml(Document doc, File outFile) throws IOException {
        if (doc != null) {
            XMLWriter xmlWriter = createXmlWriter(outFile);
            try {
                xmlWriter.write(doc);
            } finally {
                xmlWriter.close();
            }
        }
    }

    /**
     * Mirrors writeXml but goes through createEncodedXmlWriter.
     */
    public static void writeEncodedXml(Document doc, File outFile) throws IOException {
        if (doc != null) {
            XMLWriter xmlWriter = createEncodedXmlWriter(outFile);
            try {
                xmlWriter.write(doc);
            } finally {
                xmlWriter.close();
            }
        }
    }

    /**
     * Encodes the PNG bytes as single-line Base64 (NO_WRAP). base64ToBitmap reverses it using the
     * same flag.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String ret = null;
        if (bitmap != null) {
            byte[] bytes = bitmapToPng(bitmap);
            if (bytes != null && bytes.length >= 1) {
                ret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        }
        return ret;
    }

    /**
     * Bad Base64 input throws inside decode; it is swallowed here, and the method returns null.
     */
    public static Bitmap base64ToBitmap(String encodedString) {
        Bitmap ret = null;
        if (!TextUtils.isEmpty(encodedString)) {
            try {
                byte[] decoded = Base64.decode(encodedString, Base64.NO_WRAP);
                ret = decodeBitmap(decoded);
            } catch (Exception e) {

            }
        }
        return ret;
    }

    /**
     * Sums element hash codes, so the result does not depend on iteration order and int overflow
     * simply wraps. Elements must be non-null.
     */
    public static int collectionHashCode(Collection<?> c) {
        int ret = 0;
        if (!isCollectionEmpty(c)) {
            for (Object obj : c) {
                ret += obj.hashCode();
            }
        }
        return ret;
    }

    /**
     * Navigates up to activtyClass. When the up intent would need a new task, it builds a back
     * stack from the current activity's declared parents plus the target, starts it, and finishes
     * the current activity. Otherwise NavUtils returns to the existing instance in this task.
     */
    public static void startActivityAndFinish(Activity activity, Class<?> activtyClass) {
        Intent upIntent = new Intent(activity, activtyClass);
        if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
            // This activity is NOT part of this app's task, so build a
            // back stack and start it as a new task.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(activity);
            taskStackBuilder.addParentStack(activity.getClass());
            taskStackBuilder.addNextIntent(upIntent);
            taskStackBuilder.startActivities();
            activity.finish();
        } else {
            // This activity is part of this app's task, so simply
            // navigate up.
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }

    public static void navigateToParent(Activity activity) {
        // The parent comes from the activity's manifest parent declaration.
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
            // This activity is NOT part of this app's task, so create a new
            // task with a synthesized back stack.
            TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities();
        } else {
            // This activity is part of this app's task, so simply
            // navigate up to the hierarchical parent activity.
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }

    public static String trimWhitespace(String str) {
        if (null != str) {
            str = str.replaceAll("^[\\s\u3000]*|[\\s\u3000]*$", "");
        }
        return str;
    }

    /**
     * Opens the store listing through the market scheme. NEW_TASK lets a non-activity context
     * start it. When no app handles the intent, the exception is dropped and nothing happens.
     */
    public static void openMarketPage(Context context, String packageName) {
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // do eat the exception
        }
    }

    public static String removeNullChars(String str) {
        if (!TextUtils.isEmpty(str)) {
            // "\00" is an octal escape for the NUL character, so every NUL is removed. Null and
            // empty strings are returned unchanged.
            str = str.replaceAll("\00", "");
        }
        return str;
    }

    /**
     * Produces the exception's toString followed by one frame per line, for analytics and log
     * reports. Causes are not included.
     */
    public static String stackTraceToString(Exception e) {
        StackTraceElement[] elements = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(e.toString()).append("\n");
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                sb.append(elements[i].toString()).append("\n");
            }
        }
        return sb.toString();
    }
    
    public static boolean bytesEqual(byte[] b1, byte[] b2) {
        // The same reference, including both null, is equal. Exactly one null, or different
        // lengths, is unequal.
        if (b1 == b2) {
            return true;
        } else {
            if (b1 != null && b2 != null && b1.length == b2.length) {
                return Arrays.equals(b1, b2);
            } else {
                return false;
            }
        }
    }
    
    /**
     * Looks through activities that handle the HOME intent and returns the first whose package
     * AppEntry classifies as a system app, or null if none does. A package that disappears between
     * the query and the lookup is skipped.
     */
    public static AppInfo findHomeLauncherApp(Context context) {
        AppInfo ret = null;
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(!isCollectionEmpty(list)) {
            for(ResolveInfo resolveInfo : list) {
                PackageInfo packageInfo;
                try {
                    packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                    AppInfo appInfo = new AppEntry(context, packageInfo);
                    if(appInfo.getAppType() == AppType.SYSTEM_APP) {
                        ret = appInfo;
                        break;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    //ignore
                }
                
            }
        }
        return ret;
    }
    
    /**
     * Maps a backup-type bitmask to a label using AppEntry's predicates. Example: both bits give
     * "APK + DATA"; neither gives null.
     */
    public static String describeBackupTypes(int backupTypes) {
        String ret = null;
        boolean bApk = AppEntry.shouldBackupApk(backupTypes);
        boolean bData = AppEntry.shouldBackupAppData(backupTypes);
        if(bApk && bData) {
            ret = "APK + DATA";
        }else if(bApk) {
            ret = "APK";
        }else if(bData) {
            ret = "DATA";
        }
        return ret;
    }
    
    /**
     * Same labels as describeBackupTypes, read from restore flags through AppRestoreAction.
     */
    public static String describeBackupFlags(int backupFlags) {
        String ret = null;
        boolean bApk = AppRestoreAction.hasApkFlag(backupFlags);
        boolean bData = AppRestoreAction.hasDataFlag(backupFlags);
        if(bApk && bData) {
            ret = "APK + DATA";
        }else if(bApk) {
            ret = "APK";
        }else if(bData) {
            ret = "DATA";
        }
        return ret;
    }
    
    /**
     * Reports whether the Wi-Fi radio is on, not whether it is connected; isWifiConnected covers
     * that.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
    
    /**
     * Splits on hyphens. "zh-CN" becomes language zh with region CN, "en" gets an empty region,
     * and parts after the second are ignored. Returns null for null or empty input.
     */
    public static Locale parseLocale(String localeStr) {
        if(!TextUtils.isEmpty(localeStr)) {
            String[] parts = localeStr.split("-");
            if(parts != null && parts.length >= 1) {
                int count = parts.length;
                String language = parts[0];
                String region = count > 1 ? parts[1] : "";
                return new Locale(language, region);
            }
        }
        return null;
    }

    /**
     * Changes both the process default locale and the base context's resource configuration. Does
     * nothing for null or for a locale equal to the current default.
     */
    public static void setAppLocale(ContextWrapper wrapper, Locale locale) {
        if(locale != null && !locale.equals(Locale.getDefault())) {
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            DisplayMetrics dm = wrapper.getBaseContext().getResources().getDisplayMetrics();
            wrapper.getBaseContext().getResources().updateConfiguration(config, dm);
        }
    }
    
    /**
     * Calls the hidden PackageManager.freeStorageAndNotify by reflection, asking for
     * Long.MAX_VALUE bytes, so the system frees as much cache as it can. The observer receives the
     * system's callback. A missing method or denied call is printed and ignored.
     */
    public static void freeStorage(Context context, IPackageDataObserver observer) {
        PackageManager pm = context.getPackageManager();
        Method freeStorageAndNotifyMethod;
        try {
            freeStorageAndNotifyMethod = pm.getClass().getMethod("freeStorageAndNotify", long.class,
                    IPackageDataObserver.class);
            freeStorageAndNotifyMethod.invoke(pm, Long.MAX_VALUE, observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        // Gingerbread and later use the app-details settings action with a package URI. Older
        // releases target the settings InstalledAppDetails screen with a pkg extra.
        if (getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", packageName, null));
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", packageName);
        }
        // Starting an activity from a non-activity context requires NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
    
    /**
     * Wraps the SDK level check used for KitKat-specific behaviour.
     */
    public static boolean isKitKatOrLater() {
        return getSdkVersion() >= Build.VERSION_CODES.KITKAT;
    }
    
    /**
     * Sends the toast text and length as a broadcast limited to this app's own package, for a
     * receiver to display.
     */
    public static void sendToastBroadcast(Context context, int textResId, int toastLength) {
        Intent intent = new Intent("easebackup.action.SHOW_TOAST");
        intent.putExtra("toast_message", context.getString(textResId));
        intent.putExtra("toast_length", toastLength);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    
    
    /**
     * True only when the Wi-Fi network reports connected. Returns false for a null context,
     * service or network info.
     */
    public static boolean isWifiConnected(Context context) {
        boolean ret = false;
        if(context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null) {
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(info != null) {
                    ret = info.isConnected();
                }
            }
        }
        return ret;
    }
    
    /**
     * Opens system Wi-Fi settings, adding NEW_TASK for non-activity contexts. A null context does
     * nothing.
     */
    public static void openWifiSettings(Context context) {
        if(context != null) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if(!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
