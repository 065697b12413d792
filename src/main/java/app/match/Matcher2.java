package app.match;

/**
 * Decides whether a path matches.
 */
public interface Matcher2<R> {

    boolean matches(Object path, MatchContext matchContext);

    /** What a match is decided in. */
    interface MatchContext {
    }
}
