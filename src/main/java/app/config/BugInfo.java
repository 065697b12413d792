/*
 * Returns the fixed text of a newly created BugMessage instance.
 */
package app.config;

public class BugInfo {

    public static String getBugInfo() {
        BugMessage bugClass = new BugMessage();
        return bugClass.getText();
    }
}
