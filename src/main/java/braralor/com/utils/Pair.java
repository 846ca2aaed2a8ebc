/*
 * Pairs two values that are equal when both components are equal. hashCode ORs the two component
 * hashes, so equal pairs hash alike; a null component can make hashCode and equals throw.
 */
package braralor.com.utils;

public class Pair<F,S>
{
    public F f;
    public S s;
    public Pair(F first, S second)
    {
        f = first;
        s = second;
    }
    @Override
    public int hashCode()
    {
        return f.hashCode() | s.hashCode();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object r)
    {
        return
                r == this|| (r!=null && r instanceof Pair && f.equals(((Pair) r).f) && s.equals(((Pair) r).s));
    }
}
