package app.capture;

/**
 * One OCR candidate text of a burst, its parsed offer and its selection score.
 */
public final class ResultHolder {
    public final String key;
    public CaptureStats stats;
    public int attempt;

    public ResultHolder(String key) {
        this.key = key;
    }
}
