package app.host;

/**
 * An activity that DialogManager shows its dialogs on; dialogs are shown only while it is alive.
 */
public interface ActivityHost {
    boolean isAlive();
}
