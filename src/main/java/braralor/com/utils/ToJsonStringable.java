package braralor.com.utils;

/**
 * Implementations return the business object as a JSON string.
 */
public interface ToJsonStringable {
	// 业务对象生成的 json 字符串;
	public String toObjString();
}
