/*
 * Holds a flag that a worker thread sets and a waiting thread checks under this object's monitor.
 */
package com.lanvotro.licensechecker;

class Completion {
    boolean finished;

    Completion(boolean beforeDone) {
        this.finished = beforeDone;
    }
}
