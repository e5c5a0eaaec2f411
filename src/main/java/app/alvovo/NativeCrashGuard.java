/*
 * Records crash reports as files under the app's files/crash directory and later hands them back
 * as maps. install sets, once per process, a default uncaught-exception handler that formats the
 * thread, package, current stage and stack into a report, then chains to the earlier handler. It
 * also starts a thread that, on API 30 and above, writes a report for each process exit that
 * ActivityManager recorded after the timestamp saved in SharedPreferences. Both paths name files
 * native-crash-<millis>.log and call pruneOldLogs, which only acts once more than five such files
 * exist. readCrashLogs reads every such file, takes a message line and the time from its name, and
 * deletes the file once it is read. The volatile stage label is read by all of these paths.
 */
package app.alvovo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 原生崩溃落盘守卫：捕获 Java 未捕获异常写入本地日志，并在进程启动时通过
 * ApplicationExitInfo 回溯之前的崩溃 / ANR / 低内存退出记录并写入本地日志。
 */
public final class NativeCrashGuard {

    private static final String TAG = "NativeCrashGuard";
    private static final String CRASH_DIR = "crash";
    private static final String PREFS = "gy_crash_guard";
    private static final String KEY_LAST_EXIT_TS = "last_exit_ts";
    private static final int MAX_LOG_FILES = 5;
    /**
     * Set by the first install call; later calls return at once, so the handler is not wrapped
     * around itself again.
     */
    private static volatile boolean initialized = false;
    private static final String PREFIX = "native-crash-";

    /**
     * Free-form label copied into every report; setStage may change it from any thread, and
     * volatile makes the latest value visible to the crash handler and the exit-scanning thread.
     */
    private static volatile String stage = "app:boot";
    /**
     * Event-queue and last GATT error labels, kept like stage and written into every report.
     */
    private static volatile String queue = "";
    private static volatile int gattError = 0;

    private NativeCrashGuard() {
    }

    public static final NativeCrashGuard INSTANCE = new NativeCrashGuard();

    public void setStage(String value) {
        stage = value;
    }

    public void setQueue(String value) {
        queue = value;
    }

    public void setGattError(int value) {
        gattError = value;
    }

    public void install(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        // Only the application context is captured by the handler and the thread, not the Context
        // the caller passed in.
        final Context app = context.getApplicationContext();
        // Captured before being replaced so that each crash is still passed on to it after the
        // report is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                writeCrashLog(app, thread, throwable);
            } catch (Throwable error) {
                Log.w(TAG, "写入原生崩溃日志失败", error);
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
        Log.i(TAG, "原生崩溃落盘守卫已安装");
        // 在子线程读取历史进程退出记录
        new Thread(() -> {
            try {
                recordPastExits(app);
            } catch (Throwable error) {
                Log.w(TAG, "读取进程退出记录失败", error);
            }
        }).start();
    }

    private void writeCrashLog(Context app, Thread thread, Throwable throwable) {
        // now is used both for the time line and the file name, so a crash at 1234 ms yields
        // native-crash-1234.log; two crashes in the same millisecond share a name.
        long now = System.currentTimeMillis();
        StringWriter stackWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stackWriter);
        try {
            throwable.printStackTrace(printWriter);
        } finally {
            printWriter.close();
        }
        String stack = stackWriter.toString();

        StringBuilder builder = new StringBuilder();
        builder.append("time=").append(formatTime(now)).append('\n');
        builder.append("thread=").append(thread.getName()).append('\n');
        builder.append("app=").append(app.getPackageName()).append('\n');
        builder.append("stage=").append(stage).append('\n');
        builder.append("queue=").append(queue).append('\n');
        builder.append("gattError=").append(gattError).append('\n');
        builder.append("message=").append(throwable.getClass().getName()).append(": ")
                .append(throwable.getMessage() == null ? "" : throwable.getMessage()).append('\n');
        builder.append("--- stack ---").append('\n');
        builder.append(StringsKt.take(stack, 65536));

        File file = new File(getCrashDir(app), PREFIX + now + ".log");
        FilesKt.writeText(file, builder.toString(), Charsets.UTF_8);
        // now is passed so that the file just written is left out of the pruning candidates.
        pruneOldLogs(app, now);
    }

    private File getCrashDir(Context app) {
        File dir = new File(app.getFilesDir(), CRASH_DIR);
        // Created on first use by whichever caller gets here first.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void pruneOldLogs(Context app, long currentTs) {
        File[] files = getCrashDir(app).listFiles(candidate -> isNativeCrashLogFile(candidate));
        // Nothing is removed until more than five files exist; listFiles also returns null when
        // the directory cannot be listed, which ends the method here.
        if (files == null || files.length <= MAX_LOG_FILES) {
            return;
        }
        List<File> candidates = new ArrayList<>();
        for (File candidate : files) {
            // 刚写入的日志不参与清理
            if (!Objects.equals(candidate.getName(), PREFIX + currentTs + ".log")) {
                candidates.add(candidate);
            }
        }
        Collections.sort(candidates, new FileNameOrderComparator());
        // The count comes from all files, including the one just written, which is kept out of the
        // candidates: with 7 files, take gets the 6 older ones and 2.
        List<File> overflow = CollectionsKt.take(candidates, files.length - MAX_LOG_FILES);
        for (File toDelete : overflow) {
            // A failed delete, whether it returns false or throws, is ignored, and the loop
            // moves on to the next file.
            try {
                toDelete.delete();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 扫描进程的历史退出记录（低内存 / ANR / Native 崩溃 / Java 崩溃），
     * 对上次记录时间之后的每条退出写入一份本地日志。
     */
    private void recordPastExits(Context app) {
        // ApplicationExitInfo exists only from API 30 (R), so older devices skip the history scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        if (activityManager == null) {
            return;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // 0 on the first run, so every tracked exit in the returned history counts as new.
        long lastExitTs = prefs.getLong(KEY_LAST_EXIT_TS, 0L);
        Set<Integer> trackedReasons = SetsKt.setOf(
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_LOW_MEMORY,
                ApplicationExitInfo.REASON_CRASH
        );
        // Asks for at most 16 recent exit records of this package; pid 0 means records from any
        // process.
        List<ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(app.getPackageName(), 0, 16);
        Collection<ApplicationExitInfo> newExits = new ArrayList<>();
        for (ApplicationExitInfo exit : exits) {
            if (trackedReasons.contains(exit.getReason())) {
                // Strictly greater, so the exit whose timestamp was saved last time is not written
                // again.
                if (exit.getTimestamp() > lastExitTs) {
                    newExits.add(exit);
                }
            }
        }
        // Tracks the newest timestamp among the new exits; it becomes the next saved checkpoint.
        long newestTs = lastExitTs;
        for (ApplicationExitInfo info : newExits) {
            long ts = info.getTimestamp();
            if (ts > newestTs) {
                newestTs = ts;
            }
            String trace = null;
            try {
                InputStream stream = info.getTraceInputStream();
                // A null stream means no trace was kept, and the report then has no trace section.
                if (stream != null) {
                    //类似java try-with-resources用法
                    String text;
                    try {
                        text = StringsKt.take(new String(ByteStreamsKt.readBytes(stream), Charsets.UTF_8), 65536);
                    } catch (Throwable throwable) {
                        CloseableKt.closeFinally(stream, throwable);
                        // The error is rethrown to the outer catch, so an unreadable trace leaves
                        // trace null while the report is still built and written.
                        throw throwable;
                    }
                    CloseableKt.closeFinally(stream, null);
                    trace = text;
                }
            } catch (Throwable error) {
                Log.w(TAG, "读取退出记录 trace 失败", error);
            }

            StringBuilder builder = new StringBuilder();
            builder.append("time=").append(formatTime(ts)).append('\n');
            builder.append("reason=").append(reasonName(info.getReason())).append('\n');
            builder.append("app=").append(app.getPackageName()).append('\n');
            builder.append("stage=").append(stage).append('\n');
            builder.append("queue=").append(queue).append('\n');
            builder.append("gattError=").append(gattError).append('\n');
            builder.append("importance=").append(info.getImportance()).append('\n');
            builder.append("description=").append(info.getDescription() == null ? "" : info.getDescription()).append('\n');
            // The [EXIT] prefix makes readCrashLogs keep this message as it is, for example [EXIT]
            // ANR: followed by the description, instead of adding [NATIVE].
            builder.append("message=").append("[EXIT] ").append(reasonName(info.getReason())).append(": ")
                    .append(info.getDescription() == null ? "" : info.getDescription()).append('\n');
            if (trace != null && !StringsKt.isBlank(trace)) {
                builder.append("--- trace ---").append('\n');
                builder.append(trace);
            }
            // 写入失败时静默忽略
            try {
                // Named by the exit's own timestamp rather than the current time, so readCrashLogs
                // later reports when the exit happened.
                File file = new File(getCrashDir(app), PREFIX + ts + ".log");
                FilesKt.writeText(file, builder.toString(), Charsets.UTF_8);
            } catch (Throwable error) {
            }
        }
        // The checkpoint is saved and pruning runs only when a newer exit was found; passing
        // newestTs keeps the newest exit's file out of the pruning candidates.
        if (newestTs != lastExitTs) {
            prefs.edit().putLong(KEY_LAST_EXIT_TS, newestTs).apply();
            pruneOldLogs(app, newestTs);
        }
    }

    /**
     * Codes without a case fall to the default, so a reason of 99 yields REASON_99.
     */
    private String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH_JAVA";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED";
            default:
                return "REASON_" + reason;
        }
    }

    /**
     * 按文件名顺序读取本地原生崩溃日志，每个文件读取后即删除。
     */
    public List<Map<String, Object>> readCrashLogs(Context app) {
        // Reports from the uncaught handler and from past exits share the same name pattern, so
        // both end up in one list.
        File[] files = getCrashDir(app).listFiles(candidate -> isNativeCrashLogFile(candidate));
        if (files == null) {
            // An unlistable directory gives an empty list rather than null.
            return CollectionsKt.emptyList();
        }
        List<File> sortedFiles = ArraysKt.sortedWith(files, new FileNameComparator());
        List<Map<String, Object>> result = new ArrayList<>();
        for (File file : sortedFiles) {
            try {
                String content = FilesKt.readText(file, Charsets.UTF_8);
                String withoutPrefix = StringsKt.removePrefix(file.getName(), PREFIX);
                Long fileTime = StringsKt.toLongOrNull(StringsKt.removeSuffix(withoutPrefix, ".log"));
                // The time comes from the file name: native-crash-1234.log yields 1234, and when
                // toLongOrNull yields null the current time is used instead.
                long occurredAt = fileTime != null ? fileTime : System.currentTimeMillis();
                List<String> lines = StringsKt.lines(content);
                String messageLine = null;
                // Only the first message= line is used; a report without one keeps the text native
                // crash.
                for (String line : lines) {
                    if (StringsKt.startsWith(line, "message=", false)) {
                        messageLine = line;
                        break;
                    }
                }
                String message = "native crash";
                if (messageLine != null) {
                    message = StringsKt.removePrefix(messageLine, "message=");
                }

                // 原生落盘日志的 message 补统一前缀
                // Reports from the uncaught handler begin with the exception class, so
                // java.lang.RuntimeException: boom becomes [NATIVE] java.lang.RuntimeException:
                // boom.
                if (!StringsKt.startsWith(message, "[", false)) {
                    message = "[NATIVE] " + message;
                }
                // Each map carries the message, the whole file text as stack, and occurredAt as a
                // Long.
                Map<String, Object> item = MapsKt.mapOf(TuplesKt.to("message", message), TuplesKt.to("stack", content), TuplesKt.to("occurredAt", occurredAt));
                result.add(item);
                // The file is deleted only after its map is added, so a file that throws while
                // being read stays on disk and is tried again on the next call; the result of
                // delete is ignored.
                file.delete();
            } catch (Throwable error) {
                Log.w(TAG, "读取崩溃日志失败: " + file.getName(), error);
            }
        }
        return result;
    }

    private String formatTime(long time) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // this runs on both the crash thread and the exit-scanning thread.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(time));
    }

    /**
     * Accepts names such as native-crash-1234.log; pruneOldLogs filters with it, so other files in
     * crash/ are never counted or deleted. readCrashLogs filters with it too, so they are never
     * read.
     */
    private boolean isNativeCrashLogFile(File candidate) {
        return candidate.getName().startsWith(PREFIX) && candidate.getName().endsWith(".log");
    }
}
