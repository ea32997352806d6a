package app.capture;

/**
 * One OCR candidate text of a burst, its parsed offer and its selection score.
 */
public final class ResultHolder {
    public final String text;
    public CaptureStats stats;
    public int score;

    public ResultHolder(String text) {
        this.text = text;
    }
}
