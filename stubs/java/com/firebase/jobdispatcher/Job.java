// Stand-in for the Firebase JobDispatcher library (not served here): a job and its builder.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;
    private final RetryStrategy retryStrategy;
    private final boolean replaceCurrent;
    private final int lifetime;
    private final int[] constraints;

    private Job(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
        this.retryStrategy = builder.retryStrategy;
        this.replaceCurrent = builder.replaceCurrent;
        this.lifetime = builder.lifetime;
        this.constraints = builder.constraints;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    int[] getConstraints() {
        return constraints;
    }

    @Override
    public String toString() {
        return "Job(tag=" + tag + ", service=" + (service != null ? service.getName() : null)
                + ", lifetime=" + lifetime + ", " + retryStrategy + ")";
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private RetryStrategy retryStrategy;
        private boolean replaceCurrent;
        private int lifetime = 1;
        private int[] constraints = new int[0];

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints != null ? constraints : new int[0];
            return this;
        }

        public Job build() {
            // Only a missing service or tag is rejected, with IllegalArgumentException; the
            // library's builder checks more through its ValidationEnforcer and throws
            // ValidationException instead.
            if (service == null || tag == null) {
                throw new IllegalArgumentException("A job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
