/*
 * Checks a decoded JSON object, given as a map of names to values, against a list of element
 * requirements. Each ElemReq names a key, says whether it must be present, and gives an expected
 * kind. Validator.IsValid walks the list in order and stops at the first failure, building a new
 * Validator for each nested object. String elements can also be matched against one of the StrType
 * regular expressions, which GetPatten returns by index. OnlineValidator is one ready-made rule
 * set built from these pieces.
 */
package braralor.com.utils;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class JsonUtil {
    private final static String TAG = JsonUtil.class.getSimpleName();

    /**
     * Accepts a map whose optional "name" is a Double and whose optional "user" is a map that must
     * hold a string "name" of any content; {"user":{}} fails because the inner name is required.
     */
    public Validator OnlineValidator = new Validator(new LinkedList<ElemReq>() {{
        add(new ElemReq(false, ElemType.Double, "name"));
        add(new ElemReq(false, "user", new LinkedList<ElemReq>() {{
            add(new ElemReq(true, "name", StrType.All));
        }}));
    }});

    /**
     * ElemType used to recognize element type, and using base type as possible.
     * <p>
     * type.String using MetaType, use to match string type in even more detail
     * type.Object use child ElemReq to recognize valid or not
     */
    public final static class ElemType
    {
        /**
         * Only java.lang.Double counts as a number in IsValid, so a map that stores whole numbers
         * as Integer or Long fails a Double element.
         */
        public final static int Double  = 0;
        public final static int Bool    = 1;
        public final static int Object  = 2;
        public final static int Array   = 3;
        public final static int String  = 4;
    }

    /**
     * Match denotation for STRING type, only work for ElemType.String
     */
    public final static class StrType
    {
        /**
         * Each constant is an index into patterns below, so the order of the constants and the
         * order of the patterns must match; All must stay the last index because the static check
         * requires patterns.length == All + 1.
         */
        public final static int UUID    = 0;
        public final static int Mobile  = 1;
        public final static int Email   = 2;
        public final static int PSW     = 3;
        public final static int ASCII   = 4;
        public final static int Numeric = 5;
        public final static int Alpha   = 6;
        public final static int All     = 7; // Any string

        private static final String
        NumAlpha    = "[0-9a-zA-Z]",
        HexChar     = "[0-9a-fA-F]";
        private static String HexPart(int len){return HexChar+"{"+len+"}";}; private static String NumericPart(int len){return "\\d{"+len+"}";};
        private static final String EmailName = "\\w([\\-\\.]?\\w*)+",
        EmailDomain = NumAlpha+"*([\\-\\.]?"+NumAlpha+"*)+";

        /**
         * The UUID pattern is five hex groups of 8, 4, 4, 4 and 12 digits joined by hyphens. Every
         * pattern is anchored with ^ and $, so the find() in IsValid has to cover the whole
         * string.
         */
        private static final String[] patterns = new String[] {
                "^"+HexPart(8)+"\\-"+HexPart(4)+"\\-"+HexPart(4)+"\\-"+HexPart(4)+"\\-"+HexPart(12)+"$",
                "^\\+[0-9]+\\-(\\d{7,11})$",// 1)Mobile: +1-5550100123
                "^"+EmailName+"@"+EmailDomain+"\\.[0-9a-zA-Z]+$",// 2)Email: user@mail.example
                "^\\S{6,31}$",// 3)PSW: Any non-empty characters but no space, length limit to 6~31
                "^[\\x00-\\x7F]*$",   // 4)ASCII: any ASCII
                "^\\d*$",   // 5)Numeric: only numbers
                "^[a-zA-Z]*$",// 6)Alpha: only alpha [a-zA-Z]
                "^.*$",   // y)All    : any string
        };
        static { if(patterns.length != StrType.All+1) throw new IllegalArgumentException("JsonUtil.StrType.patterns.length MUST be same to: All("+StrType.All+")"); }
        /**
         * Returns the regex for UUID through Alpha, and null for All or any out-of-range index;
         * IsValid handles All separately instead of matching "^.*$".
         */
        public static String GetPatten(int st) {return 0<=st && st<StrType.All?patterns[st]:null;}
    }

    public static class Validator
    {
        LinkedList<ElemReq> elements = new LinkedList<ElemReq>();

        /**
         * The list is kept as given, not copied, so later changes to the caller's list change what
         * this validator checks.
         */
        public Validator(LinkedList<ElemReq> es)
        { if(es==null) throw new IllegalArgumentException("Please build JsonUtil.Validator with non-null LinkedList<ElemReq>."); elements = es; }

        /**
         * Returns true only when every listed element passes; keys that no ElemReq names are
         * ignored, and an empty element list accepts any map, even null. A null map with a
         * non-empty list throws inside the try and returns false.
         */
        public boolean IsValid(Map<String, Object> jsonMap)
        {
            for(final ElemReq e:elements)
            {
                try{
                    boolean isValid = false;
                    // A key mapped to null counts as present; no instanceof test passes for null,
                    // and building the failure message then throws, so the catch returns false.
                    if(jsonMap.containsKey(e.name))
                    {
                        Object value = jsonMap.get(e.name);
                        switch (e.type)
                        {
                            case ElemType.Double:
                                isValid = value instanceof Double; break;
                            case ElemType.Bool:
                                isValid = value instanceof Boolean; break;
                            case ElemType.Array:
                                isValid = value instanceof List; break;
                            case ElemType.Object:
                                // An Object element built without a child list passes null to the
                                // Validator constructor, and that exception is caught below and
                                // fails the whole check.
                                isValid = value instanceof Map;
                                // The nested map is checked against the element's own child list.
                                if(isValid) isValid = new Validator(e.arrayObjectReq).IsValid(((Map<String, Object>) value)); // Recursion
                                break;
                            case ElemType.String:
                                isValid = value instanceof String;
                                if(!isValid) break;
                                isValid = false;
                                String str = ((String) value);
                                // Example: strType Mobile (1) with "+1-5550100123" matches
                                // ^\+[0-9]+\-(\d{7,11})$ because 5550100123 is ten digits;
                                // "15550100123" fails because it lacks the plus and the hyphen.
                                if(0<=e.strType && e.strType<StrType.All)
                                {
                                    String patten = StrType.GetPatten(e.strType);
                                    // The pattern is compiled again on every call, for every
                                    // String element.
                                    Pattern p = Pattern.compile(patten);
                                    isValid = p.matcher(str).find();
                                }else if(e.strType == StrType.All)
                                    isValid = true;
                                else
                                    Log.w(TAG, "Validator Json-Map not completed, ElemType not implemented: " + e.strType);
                                break;
                            default:
                                Log.w(TAG, "Validator Json-Map not completed, ElemType not implemented: " + e.type); break;
                        }
                        if(!isValid)
                            Log.w(TAG, "Validate Json-Map failed, " + (e.isReq?"REQUIRED":"OPTIONAL") + "<" + e.name + ":" + e.type + "> type not valid: " + value.getClass());
                    }else
                    {
                        if(e.isReq)
                            Log.w(TAG, "Validate Json-Map failed, REQUIRED <" + e.name + "> not exist!");
                        else
                            Log.d(TAG, "Validate Json-Map OPTIONAL <" + e.name + "> not exist!");
                        // A missing optional element passes; a missing required one fails.
                        isValid = !e.isReq;
                    }
                    if(!isValid) return false;
                }catch (Throwable t)
                {Log.w(TAG, "Validate Json-Map failed with exception[elem:" + e.name + "]: " + t); return false; }
            }
            return true;
        }

    }

    public static class ElemReq
    {
        /**
         * When true the key must be present; when false it may be absent, but if it is present its
         * value must still be valid.
         */
        public boolean isReq;
        // For element type
        public int      type;
        public String   name;    // eName.
        /**
         * Stays 0, which selects the UUID pattern, when a String element is built with the (isReq,
         * type, name) constructor.
         */
        public int      strType;       // If type == ElemType.String
        public LinkedList<ElemReq> arrayObjectReq; // Required Array Object Element(s) if type == ElemType.Object
        public boolean  isArrayItem;  // Is element of an Array

        /**
         * Suits Double, Bool and Array; an Object element built here needs BindArrayObjectReq
         * before it is validated.
         */
        public ElemReq(boolean isReq, int type, String EName)
        {
            this.isReq = isReq;
            this.type = type;
            this.name = EName;
        }

        public ElemReq(boolean isReq, String EName, int StrType)
        {
            this.isReq = isReq;
            this.type = ElemType.String;
            this.name = EName;
            this.strType = StrType;
        }

        public ElemReq(boolean isReq, String EName, LinkedList<ElemReq> arrayReq)
        {
            this.isReq = isReq;
            this.type = ElemType.Object;
            this.name = EName;
            this.arrayObjectReq = arrayReq;
        }

        /**
         * Both setters return this so they can be chained after a constructor.
         */
        public ElemReq BindArrayObjectReq(LinkedList<ElemReq> arrayReq) {this.arrayObjectReq = arrayReq; return this;}
        public ElemReq SetIsArrayItem(boolean isItem) {this.isArrayItem = isItem; return this;}
    }

}
