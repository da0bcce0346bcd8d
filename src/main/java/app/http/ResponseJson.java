/*
 * Defines the negative error codes used to report request failures, and turns them into small JSON
 * objects with code and message fields.
 */
package app.http;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseJson {
    /**
     * Codes are grouped by range: -1 to -4 are general, the -100s concern the outgoing request and
     * the -200s the result. toString gives, for example, "Network Not Available(-3)".
     */
    public enum ErrorCode{
        UNKNOW(-1,"Unknow Error"),
        NEED_INIT(-2, "Need Init!"),
        NETWORK(-3, "Network Not Available"),
        EXECUTION(-4, "Fail on Execution"),
        REQUEST_HTTP(-100,"HTTP Request Error"),
        REQUEST_BODY_ENCODE(-101,"HTTP Request Encoding Error: The Character Encoding is Not Supported"),
        REQUEST_URL_ENCODE(-102,"HTTP Request Encoding Error: The Character Encoding is Not Supported"),
        REQUEST_TIMEOUT(-103,"HTTP Request Error: Timeout"),
        RESULT_HTTP(-200,"Result Error: Network Error"),
        RESULT_NOT_JSON(-201,"Result Error: Not JSON Object"),
        RESULT_FORMAT(-202,"Result Error: Decoding JSON Data Fail"),
        RESULT_NO_CODE(-203,"Result Error: Code N/A"),
        RESULT_STATUS(-204,"Result Error: Not OK");

        private int code;
        private String message;
        ErrorCode(int code, String message){
            this.code = code;
            this.message = message;
        }
        public int getCode() {return code;}
        public String getMessage() {return message;}
        @Override public String toString() {return message+"("+code+")";}
    }
    public static JSONObject toErrorJson(ErrorCode errorCode, Exception executionError){
        try{
            // With an exception, its toString is appended after a comma. For example, NETWORK with
            // a timeout gives the message "Network Not Available,
            // java.net.SocketTimeoutException".
            if(executionError==null) return new JSONObject()
                    .put("code", errorCode.getCode())
                    .put("message", errorCode.getMessage());
            else return new JSONObject()
                    .put("code", errorCode.getCode())
                    .put("message", errorCode.getMessage()+", "+executionError.toString());
        }
        catch(JSONException e){
            // Returns null rather than throwing, so callers must allow for a null result.
            return null;
        }
    }
    public static JSONObject toErrorJson(ErrorCode errorCode, String message){
        try{
            return new JSONObject()
                    .put("code", errorCode.getCode())
                    .put("message", String.valueOf(message));
        }
        catch(JSONException e){
            return null;
        }
    }
}
