package app.match.config;

/**
 * The configuration a matcher is made for.
 */
public class MatchConfig {
}
