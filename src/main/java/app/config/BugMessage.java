/*
 * Holds one constant text, returned unchanged by every getText call.
 */
package app.config;

public class BugMessage {

    public String getText() {
        return "This is a bug class";
    }

}
