/*
 * Gathers fixed settings as public static final fields, with no state or methods: numeric limits,
 * the default charset name, lowercase string keys, 16-bit command codes, and anchored regular
 * expressions for passwords, MAC addresses and vendor data.
 */
package braralor.com.data;

@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
public class SysConfig {         
	// 6000000 is exactly 100 times SCANPERIOD (60000), declared below.
	final public static int		    MAX_SCAN_PERIOD		= 6000000;
	// A charset name, in the form taken by Charset.forName or String.getBytes(String).
	final public static String 	    DEF_CHAR_SET 	    = "UTF-8";
	// PASSWORDREGULAR accepts exactly 8 characters, so any password that passes it is within this
	// limit.
	final public static int 	    MAX_PASSWORD_LEN  = 16;
	final public static int 	    MAX_NAME_LEN 	  = 22; 
    
	// Compare against these constants rather than literals, because a field name and its value can
	// differ: INCREATNUMBER holds "increasenumber" and CHANGENAME holds "change_name".
	final public static String	    CHANGENAME           = "change_name";
	final public static String 	    SETTING	             = "setting";
	final public static String 	    NEWNAME              = "newname";
	final public static String 	    STARTNUMBER          = "startnumber";
	final public static String 	    INCREATNUMBER        = "increasenumber";
	final public static String 	    FINALDEVICE          = "finaldevice";
	final public static String 	    NEWUUID              = "newuuid";
	final public static String      UUIDINCREASE         = "uuidincrease";
	final public static String      NEWMAJOR             = "newmajor";
	final public static String      MAJORINCREASE        = "majorincrease";
	final public static String      NEWMINOR             = "newminor";
	final public static String      MINORINCREASE        = "minorincrease";
	final public static String      BRPOWER              = "brpower";
	final public static String      GAP                  = "gap";
	final public static String      TXPOWER              = "txpower";
	final public static String      CHOSE                = "chose";
	final public static String      NEWDEVICENAME        = "newdevicename";
	final public static String      PASSWORD             = "password";
	final public static String      BATCHPASSWORD        = "batchpassword";
	final public static String      BROADCASTGAP         = "broadcastgap";
	final public static String      MACADRESSINCREASE    = "macadressincrease";
	final public static String      MACADDRESS           = "macaddress";
	final public static String      VENDOR               = "vendor";
	final public static String      PROGRESS             = "progress";
	final public static String      ENTER                = "enter";
	final public static String      ENTERCOUNT           = "entercount";
	// Held as text, not a number, unlike the int codes below.
	final public static String      VENDORINFO	         = "0x5357";    //制造商信息
	final public static String      UPDATENAME	         = "updatename";
	final public static String      CHANGEPASSWORD	     = "changepassword";
	final public static String      CHANGEVENDORINFO	 = "changevendorinfo"; //设备制造商代码
	final public static String      CHANGEMACADRESS	     = "changemacadress";   //MAC
	final public static String      REQUESTBCINFO	     = "requestbcinfo";
	final public static String      ACCREDIT	         = "accredit";  //应答认证
	final public static String      BEACONINFO	         = "beaconinfo";
	final public static String      CHANGEOTHERINFO	     = "changeotherinfo";
    
	// Each code repeats one byte twice, such as 0x50 0x50, and all eight are distinct, so each
	// fits in 16 bits.
	final public static int 		VENDORDATACODE       = 0x5050;
	final public static int 		UPDATENAMECODE       = 0x6060;
	final public static int 		CHANGEPASSWORDCODE   = 0x7070;
	final public static int 		ACCREDITCODE         = 0x8080;
	final public static int 		REQUESTINFOCODE      = 0x9090;
	final public static int 		MACADDRESSCODE       = 0xAAAA;
	final public static int 		OTHERSINFOCODE       = 0x4040;
	final public static int 		READERPASSWORD       = 0x1010;
	
	// Anchored, so the whole input must be exactly 8 ASCII letters or digits; DEFAULTPASSWORD
	// below matches it.
	final public static String      PASSWORDREGULAR      = "^[0-9a-zA-Z]{8}$";
	// Twelve uppercase hex digits with no separators; a lowercase or colon-separated address
	// fails, so normalise input before matching.
	final public static String      MACADDRESSEGULAR     = "^[0-9A-F]{12}$";
	// Sixteen hex digits in either case, which is 8 bytes of data.
	final public static String      VENDORREGULAR        = "^[0-9a-fA-F]{16}$";
	final public static String      DEFAULTPASSWORD      = "00000000";
	
	final public static int         SCANPERIOD           = 60000;
	// -127 lies within the range of a signed byte.
	final public static int         MINSIGNALVALUE       = -127;
}
