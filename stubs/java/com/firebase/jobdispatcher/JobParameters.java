// Stand-in for the Firebase JobDispatcher library (not served here): what a JobService learns of the job it runs.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
