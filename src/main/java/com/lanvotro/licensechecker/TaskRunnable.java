/*
 * Runs one task on a worker thread and reports completion to the thread waiting in
 * TimedRunner.runTaskWithTimeout. An exception from the task is logged with the task name. The
 * shared Completion is then marked finished and notified, so the waiter can return before its
 * timeout.
 */
package com.lanvotro.licensechecker;

import com.lanvotro.common.logging.LanvotroLevel;

/**
 * Runs a task and signals its completion to the waiting runner
 */
class TaskRunnable implements Runnable {
    private final StoppableTask task;
    private final String taskName;
    private final Completion signal;

    private final TimedRunner runner;

    TaskRunnable(TimedRunner runner, StoppableTask task, String taskName, Completion signal) {
        this.runner = runner;
        this.task = task;
        this.taskName = taskName;
        this.signal = signal;
    }

    public void run() {
        try {
            // An Exception thrown by the task is logged rather than propagated, so the signalling
            // step below still runs.
            task.run();
        } catch (Exception runtime) {
            // should be interrupted or a runtime problem in the task
            LicenseLog.logException(LanvotroLevel.WARNING, strings[1]
                + taskName + strings[0],
                runtime);
        }
        // The waiter holds this monitor while it starts the thread and releases it only inside
        // wait, so this block cannot run, and its notify cannot be lost, before the wait has
        // begun.
        synchronized (signal) {
            signal.finished = true;
            signal.notify();
        }
    }

    private static char[] toXorChars(String in) {
        char xorKey = 84;
        char[] out = in.toCharArray();
        if(out.length == 1)
            out[0] ^= xorKey;
        return out;
    }

    /**
     * The keys are 24, 110, 43, 98 and 84 by position mod 5; a one-character input is first XORed
     * with 84.
     */
    private static String xorDecode(char[] chars) {
        for(int i = 0, len = chars.length; i < len; i++ ) {
            switch(i%5) {
                        case 0: chars[i] = (char)(chars[i] ^ 24); break;
                        case 1: chars[i] = (char)(chars[i] ^ 110); break;
                        case 2: chars[i] = (char)(chars[i] ^ 43); break;
                        case 3: chars[i] = (char)(chars[i] ^ 98); break;
                        default: chars[i] = (char)(chars[i] ^ 84); break;
                    }
        }
        return new String(chars).intern();
    }

    private static String[] strings = new String[2];
    static {
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
    }
}
