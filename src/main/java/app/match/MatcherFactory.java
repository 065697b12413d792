package app.match;

import app.match.config.MatchConfig;

/**
 * Makes a matcher for a configuration.
 */
public interface MatcherFactory<R> {

    Matcher2<R> create(MatchConfig config, boolean appendFullPath);
}
