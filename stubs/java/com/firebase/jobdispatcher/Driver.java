// Stand-in for the Firebase JobDispatcher library (not served here): what hands jobs to the system.
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);
}
