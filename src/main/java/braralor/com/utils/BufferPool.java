/*
 * Declares a generic class with one type parameter and no members.
 */
package braralor.com.utils;

public class BufferPool<BufType> {

}
