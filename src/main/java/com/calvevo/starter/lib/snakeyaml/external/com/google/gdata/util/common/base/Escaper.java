package com.calvevo.starter.lib.snakeyaml.external.com.google.gdata.util.common.base;

/**
 * {@code Escaper} instances are used to escape strings so that they can be
 * included in a particular context, such as an XML document or a program
 * literal.
 */
public interface Escaper {

    /**
     * Returns the escaped form of a given literal string.
     */
    String escape(String s);

    /**
     * Returns an {@code Appendable} instance which automatically escapes
     * all text appended to it before passing the resulting text to an
     * underlying {@code Appendable}.
     */
    Appendable escape(Appendable appendable);
}
