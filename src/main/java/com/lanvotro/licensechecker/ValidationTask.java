package com.lanvotro.licensechecker;

class ValidationTask extends StoppableTask {

    private final ProxyConfig checker;

    ValidationTask(ProxyConfig webConfig) {
        this.checker = webConfig;
    }

    public void run() {
        setDone(ProxyConfig.isReachable(checker));
    }
}
