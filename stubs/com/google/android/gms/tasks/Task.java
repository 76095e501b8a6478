package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (a sign-in service, not rebuilt here): the stand-ins finish
 * their work at once, so a task is complete when it is made and its listeners are called as they are added.
 */
public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() { return mException == null; }
    /**
     * Null on failure, where the real Task throws.
     */
    public TResult getResult() { return mResult; }
    public Exception getException() { return mException; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
