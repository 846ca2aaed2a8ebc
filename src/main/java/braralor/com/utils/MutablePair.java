/*
 * Holds two freely reassignable public values, without custom equality.
 */
package braralor.com.utils;

public class MutablePair<F, S>
{
    public F first;
    public S second;

    public MutablePair(F f, S s){
        first = f;
        second = s;
    }
}
