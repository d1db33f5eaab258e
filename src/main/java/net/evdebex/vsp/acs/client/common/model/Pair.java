/*
 * Holds two values of independent types, built only through the static of factory because the
 * constructor is private; neither value is checked for null.
 */
package net.evdebex.vsp.acs.client.common.model;

/**
 * An immutable pair of two values.
 */
public final class Pair<L, R> {
    private final L left;
    private final R right;

    private Pair(final L left, final R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(final L left, final R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
