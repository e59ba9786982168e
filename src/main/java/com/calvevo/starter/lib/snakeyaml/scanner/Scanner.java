package com.calvevo.starter.lib.snakeyaml.scanner;

/**
 * This interface represents an input stream of Token instances.
 * <p/>
 * It is valid to keep the references to Token instances and there is no need to
 * clone them before calling {@link #getToken()}.
 * <p/>
 * The whole input stream could be viewed as an iterator which has {@link
 * #checkToken(com.calvevo.starter.lib.snakeyaml.tokens.Token.ID[])} method
 * corresponding to {@link java.util.Iterator#hasNext()}. {@link
 * #getToken()} method corresponds to {@link java.util.Iterator#next()}, but it
 * does not implement the later because of the checked exception.
 * <p/>
 */
public interface Scanner {
    /**
     * Check whether the next token is one of the given types.
     * <p/>
     * If there is no more tokens left then <code>false</code> is returned.
     *
     * @param choices token IDs
     * @return
     */
    boolean checkToken(com.calvevo.starter.lib.snakeyaml.tokens.Token.ID... choices);

    /**
     * Return the next token, but do not delete if from the stream
     *
     * @return
     */
    com.calvevo.starter.lib.snakeyaml.tokens.Token peekToken();

    /**
     * Return the next token, removing this from the stream.
     *
     * @return
     */
    com.calvevo.starter.lib.snakeyaml.tokens.Token getToken();
}
