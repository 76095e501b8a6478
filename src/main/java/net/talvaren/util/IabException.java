package net.talvaren.util;

/**
 * Exception thrown when encountering an error during In-app Billing Module
 */
public class IabException extends Exception {
    IabResult mResult;

    /**
     * The cause is left null.
     */
    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The message is taken from r, so r must not be null or construction throws.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IABResult which represents the failure */
    public IabResult getResult() { return mResult; }
}
