/*
 * Two-value holder created only through the static factory. Both fields are final, nulls are kept
 * as given, and the referenced objects themselves can still change.
 */
package org.tellanor.editor.util;

/**
 * An immutable pair of values.
 */
public class Pair<L, R>
{
    private final L left;
    private final R right;

    private Pair(L left, R right)
    {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right)
    {
        return new Pair<L, R>(left, right);
    }

    public L getLeft()
    {
        return left;
    }

    public R getRight()
    {
        return right;
    }
}
