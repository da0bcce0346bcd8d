/*
 * Wraps one response as a numbered kind plus a payload: text, JSONObject, JSONArray or an error
 * built by ResponseJson. The is- and get- methods test or cast that payload.
 */
package app.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult {

    // data型別
    // 0 字串 1 JsonObject 2 JsonArray 3 Error
    private int type;

    // 請求結果
    private Object data;

    public HttpResult(int type, Object data) {

        // A null payload becomes empty text whatever type was asked for, so getData never returns
        // null.
        if (data == null) {
            this.type = 0;
            this.data = "";
        } else {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Both factories mark the result as an error (type 3) whose payload comes from
     * ResponseJson.toErrorJson. getErrorCode and getErrorMessage later read that payload's "code"
     * and "message" fields.
     */
    public static HttpResult ofException(ResponseJson.ErrorCode errorCode, Exception e) {

        return new HttpResult(3, ResponseJson.toErrorJson(errorCode, e));
    }

    public static HttpResult ofMessage(ResponseJson.ErrorCode errorCode, String message) {

        return new HttpResult(3, ResponseJson.toErrorJson(errorCode, message));
    }

    public boolean isError() {

        return this.type == 3;
    }

    public boolean isJsonObject() {

        return this.type == 1;
    }

    public boolean isJsonArray() {

        return this.type == 2;
    }

    public int getErrorCode() {

        try {
            // A missing or non-integer "code" is swallowed and ends in the same exception as a
            // result that is not an error.
            if (type == 3 && data instanceof JSONObject) {
                return ((JSONObject) data).getInt("code");
            }
        } catch (JSONException ex) {
        }

        throw new RuntimeException("type:" + type + " is not 3(Error)");
    }

    public String getErrorMessage() {

        try {
            if (type == 3 && data instanceof JSONObject) {
                return ((JSONObject) data).getString("message");
            }
        } catch (JSONException ex) {
        }

        throw new RuntimeException("type:" + type + " is not 3(Error)");
    }

    public JSONObject getJsonObject() {

        // This checks the payload's class rather than type, so any result whose payload is a
        // JSONObject passes.
        if (data instanceof JSONObject == false) {
            throw new RuntimeException("type:" + type + " is not 1(JSONObject)");
        }

        return (JSONObject) data;
    }

    public JSONArray getJsonArray() {

        if (data instanceof JSONArray == false) {
            throw new RuntimeException("type:" + type + " is not 2(JSONArray)");
        }

        return (JSONArray) data;
    }

    public Object getData() {

        return this.data;
    }
}
