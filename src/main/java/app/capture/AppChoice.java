package app.capture;

/** A launcher app offered by the Quick Dock app picker. */
public final class AppChoice {
    public final String packageName;
    public final String label;

    public AppChoice(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }
}
