package com.lanvotro.licensechecker;

/**
 * Base class for runnable tasks that carry a done flag.
 *
 */
abstract class StoppableTask implements Runnable {
    private boolean done = false;
    public boolean isDone() {
        return done;
    }
    public void setDone(boolean done) {
        this.done = done;
    }
}
