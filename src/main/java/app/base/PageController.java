package app.base;

/**
 * A tab of the old module's main screen: its own back history and a reload.
 */
public interface PageController {
    boolean canGoBack();

    void goBack();

    void reload();
}
