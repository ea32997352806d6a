package app.capture;

/** One Quick Dock shortcut: the label shown and the package it launches. */
public final class DockApp {
    public final String label;
    public final String packageName;

    public DockApp(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }
}
