/*
 * Stand-in for the Android ffmpeg wrapper (com.github.hiteshsondhi88.libffmpeg). The published
 * wrapper runs an Android ffmpeg binary that cannot run on these machines, so this one keeps the
 * calls and callbacks that the app uses and runs Debian's ffmpeg from the PATH instead.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private Process process;
    private boolean running;
    private boolean cancelled;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Succeeds when the machine's ffmpeg can be run. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        try {
            Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() == 0) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
        } catch (Exception e) {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /**
     * Runs ffmpeg with args on a thread of its own. Callbacks arrive on the main thread: onStart,
     * onProgress for each output line, then onSuccess or onFailure with the whole output (or
     * onCancelled after cancelRunningProcesses), then onFinish.
     */
    public synchronized void execute(String[] args, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        final List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(args));
        running = true;
        cancelled = false;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(handler::onStart);
        new Thread(() -> run(command, handler, mainHandler), "ffmpeg").start();
    }

    private void run(List<String> command, final ExecuteBinaryResponseHandler handler,
                     Handler mainHandler) {
        final StringBuilder output = new StringBuilder();
        int exit;
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            synchronized (this) {
                process = p;
                if (cancelled) {
                    p.destroy();
                }
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                final String progress = line;
                mainHandler.post(() -> handler.onProgress(progress));
            }
            exit = p.waitFor();
        } catch (Exception e) {
            output.append(e);
            exit = -1;
        }
        final int exitValue = exit;
        final boolean wasCancelled;
        synchronized (this) {
            process = null;
            running = false;
            wasCancelled = cancelled;
        }
        mainHandler.post(() -> {
            if (wasCancelled) {
                handler.onCancelled();
            } else if (exitValue == 0) {
                handler.onSuccess(output.toString());
            } else {
                handler.onFailure(output.toString());
            }
            handler.onFinish();
        });
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return running;
    }

    /** Ends the running ffmpeg process; returns whether one was running. */
    public synchronized boolean cancelRunningProcesses() {
        if (!running) {
            return false;
        }
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
        return true;
    }
}
