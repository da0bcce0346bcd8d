/*
 * Receives a request's outcome and reports it through onSuccess or onFailure. The request is
 * stored first and a result later from a worker thread; run, when posted to a Handler, picks which
 * method to call. failWith and failWithException skip run and call onFailure at once, using an
 * error code's own code and message.
 */
package app.http;

public abstract class ResponseCallback implements Runnable {

    public ResponseCallback() {

    }

    // 進行請求的物件
    private HttpRequest request = null;
    // 請求的結果
    private HttpResult result = null;

    public abstract void onFailure(HttpRequest request, int errorCode, String errorMessage, HttpResult result);

    public abstract void onSuccess(HttpRequest request, HttpResult result);

    public void setRequest(HttpRequest request) {

        this.request = request;
    }

    public void setResult(HttpResult result) {

        this.result = result;
    }

    @Override
    public void run() {

        if (this.result == null) {

            // A posted callback with no stored result reports UNKNOW instead of reading a null
            // result.
            this.failWith(ResponseJson.ErrorCode.UNKNOW, null);
            return;
        }

        //=========================//
        // Step 1. 判斷是否為Error
        //=========================//
        if (result.isError()) {
            // Error results pass their stored JSON "code" and "message" along with the result
            // itself.
            this.onFailure(this.request, this.result.getErrorCode(), this.result.getErrorMessage(), this.result);
        } else {
            this.onSuccess(this.request, this.result);
        }

    } // end run

    void failWith(ResponseJson.ErrorCode errorCode, HttpResult result) {
        onFailure(request, errorCode.getCode(), errorCode.getMessage(), result);
    }

    void failWithException(ResponseJson.ErrorCode errorCode, Exception e, HttpResult result) {
        // The message becomes the error code's message, then ", ", then the exception's toString.
        onFailure(request, errorCode.getCode(), errorCode.getMessage() + ", " + e.toString(), result);
    }
}
