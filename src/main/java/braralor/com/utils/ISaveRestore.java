package braralor.com.utils;

import java.util.Map;

/**
*
*   use restoreClass()/saveClass() to construct/write structure data from/to a struct
* the basic types/API is HashMap<String(member names), Object(member values)>
* @see ISRUtil
*
**/

public interface ISaveRestore {
    void saveClass(Map<String, Object> map);
    /**
     * ISRUtil ignores the returned object and keeps the instance it called this on, so
     * implementations must fill that instance in place.
     */
    Object restoreClass(Map<String, Object> map);

    // marker interface for trivial struct types
    interface TrivialStruct {}
}
