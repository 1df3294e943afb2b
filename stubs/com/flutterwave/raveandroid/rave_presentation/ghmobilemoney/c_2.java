// Stand-in for Flutterwave's Ghana mobile money callback (rave-android, not served), under the
// shrunk name and members its implementers use.
package com.flutterwave.raveandroid.rave_presentation.ghmobilemoney;

public interface c_2 {

    /** The charge succeeded. */
    void a(String message);

    /** The charge failed. */
    void a(String errorMessage, String responseAsJSONString);

    /** Show or hide a progress indicator. */
    void a(boolean active);

    /** An authentication step's message. */
    void b(String message);
}
