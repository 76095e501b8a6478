package net.talvaren;

/**
 * Values shared across the app.
 */
public class Const {
    // Id token of the Google account last signed in; set by PzApplication on each Google sign-in.
    public static String GoogleIdToken;
}
