/*
 * A queued punch record whose body is a JSON object kept as a string, with sync bookkeeping fields
 * that DBSingleton queries.
 */
package com.prisara.backgroundsync;

import org.json.JSONException;
import org.json.JSONObject;

public class Punch {

    public long punchID;
    public String punch;
    public long duration = 0;
    public int statusCode = -1;
    public int tries = 0;
    public long createdAt = -1;

    public void setPunch(JSONObject punchObj) {
        punch = punchObj.toString();
    }

    public JSONObject getPunch() throws JSONException {
        return new JSONObject(punch);
    }
}
