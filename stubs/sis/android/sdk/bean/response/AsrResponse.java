// Stand-in for the speech SDK's recognition response: its segments or, on failure, its error.
package sis.android.sdk.bean.response;

import java.util.ArrayList;
import java.util.List;

public class AsrResponse {
    private String error;

    private List<Segment> segments = new ArrayList<>();

    public AsrResponse(String error) {
        this.error = error;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public static class Segment {
        private Result result = new Result();

        private boolean isFinal;

        public Segment(String text, boolean isFinal) {
            result.text = text;
            this.isFinal = isFinal;
        }

        public Result getResult() {
            return result;
        }

        public boolean getIsFinal() {
            return isFinal;
        }
    }

    public static class Result {
        private String text;

        public String getText() {
            return text;
        }
    }
}
