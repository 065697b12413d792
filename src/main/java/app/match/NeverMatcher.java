/*
 * Matcher that rejects every path, whatever its config. One shared instance serves all type
 * arguments, and provider() returns one shared factory whose create ignores its arguments. The
 * unchecked casts are harmless because the instance holds no state.
 */
package app.match;

import app.match.config.MatchConfig;

public class NeverMatcher<R> implements Matcher2<R> {

    static final NeverMatcher<?> INSTANCE = new NeverMatcher<>();

    private static final MatcherFactory<?> PROVIDER = new MatcherProvider<>();

    public static <R> MatcherFactory<R> provider() {
        return (MatcherFactory<R>) PROVIDER;
    }

    @Override
    public boolean matches(Object path, Matcher2.MatchContext matchContext) {
        return false;
    }

    public static class MatcherProvider<R> implements MatcherFactory<R> {
        @Override
        public Matcher2<R> create(MatchConfig config, boolean appendFullPath) {
            return (Matcher2<R>) INSTANCE;
        }
    }
}
