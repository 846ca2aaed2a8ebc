/*
 * Holds three values of independent types in public mutable fields.
 */
package braralor.com.utils;

public class Triple<F,S,T>{
	public F f;
	public S s;
	public T t;
	public Triple(F f,S s,T t){
		this.f = f;
		this.s = s;
		this.t = t;
	}
}
