package com.lanvotro.licensechecker;

import com.lanvotro.common.logging.LanvotroLevel;

/**
 * For tasks which wait for some event with a built-in timeout,
 * allows passing interrupted exceptions up to logger.
 */
public class TimedRunner {

    /** Wait a maximum of 30 seconds for the task but return right away when done */
    static final long timeoutMillis = 30000;

    public TimedRunner() {}

    /**
     * @param task the StoppableTask to run
     * @param name a string to identify the task;  try to keep it meaningful out of context
     *
     * @return the outcome the task
     */
    boolean runTask(StoppableTask task, String name) throws InterruptedException {
        return runTaskWithTimeout(task, name, timeoutMillis);
    }

    boolean runTaskWithTimeout(StoppableTask task, String name, long timeout)
            throws InterruptedException {
        Completion monitor = new Completion(false);
        Thread thread = new Thread(new TaskRunnable(this, task, name, monitor));
        try {
            synchronized (monitor) {
                thread.start();
                monitor.wait(timeout);
            }
        } catch (InterruptedException e) {
            LicenseLog.logException(LanvotroLevel.WARNING, strings[1] +
                    name + strings[0], e);
            Thread.currentThread().interrupt();
        }
        // interrupt the task if it has not finished in time
        if (!monitor.finished && thread.isAlive()) {
            thread.interrupt();
            String message = name + strings[2];
            LicenseLog.log(LanvotroLevel.WARNING, message);
            throw new InterruptedException(message);
        }
        return task.isDone();
    }

    private static char[] toXorChars(String in) {
        char xorKey = 90;
        char[] out = in.toCharArray();
        if(out.length == 1)
            out[0] ^= xorKey;
        return out;
    }

    private static String xorDecode(char[] chars) {
        for(int i = 0, len = chars.length; i < len; i++ ) {
            switch(i%5) {
                        case 0: chars[i] = (char)(chars[i] ^ 2); break;
                        case 1: chars[i] = (char)(chars[i] ^ 1); break;
                        case 2: chars[i] = (char)(chars[i] ^ 58); break;
                        case 3: chars[i] = (char)(chars[i] ^ 37); break;
                        default: chars[i] = (char)(chars[i] ^ 90); break;
                    }
        }
        return new String(chars).intern();
    }

    private static String[] strings = new String[3];
    static {
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
    }
}
