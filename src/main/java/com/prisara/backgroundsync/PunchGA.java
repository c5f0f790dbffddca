/*
 * An analytics record for a sync attempt, with an event label, the timing and an optional message,
 * stored beside Punch.
 */
package com.prisara.backgroundsync;

public class PunchGA {

    /**
     * Fixed event labels, which callers can put in the event field.
     */
    public static final String SUSPENDED = "suspended";
    public static final String ERROR = "error";
    public static final String ABORTED_NO_CONN = "aborted_no_connectivity";
    public static final String SENT = "sent";
    public static final String ABORTED_NO_SESSION = "aborted_no_session";
    public static final String FAILURE = "failure";

    public long gaId;
    public String event = "";
    public long duration = -1;
    public long createdAt = -1;
    public String message = "";
    public boolean timedOut = false;

}
