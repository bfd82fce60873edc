// Stand-in for the Firebase JobDispatcher library (not served here): a job's retry backoff (kept, not used: jobs here are never stopped).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;

    private final int policy;
    private final int initialBackoffSeconds;
    private final int maximumBackoffSeconds;

    RetryStrategy(int policy, int initialBackoffSeconds, int maximumBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
        this.maximumBackoffSeconds = maximumBackoffSeconds;
    }

    @Override
    public String toString() {
        return "RetryStrategy(" + policy + ", " + initialBackoffSeconds + "s, " + maximumBackoffSeconds + "s)";
    }
}
