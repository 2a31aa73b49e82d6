/*
 * Records whether ProxyConfig.isReachable accepts the configuration as the task's done value.
 */
package com.lanvotro.licensechecker;

class ValidationTask extends StoppableTask {

    private final ProxyConfig config;

    ValidationTask(ProxyConfig config) {
        this.config = config;
    }

    public void run() {
        setDone(ProxyConfig.isReachable(config));
    }
}
