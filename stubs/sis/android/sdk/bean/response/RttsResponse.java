// Stand-in for the speech SDK's synthesis response: its error, on failure.
package sis.android.sdk.bean.response;

public class RttsResponse {
    private String error;

    public RttsResponse(String error) {
        this.error = error;
    }
}
