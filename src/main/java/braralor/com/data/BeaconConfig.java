/*
 * Holds one beacon's identity and broadcast settings, with defaults and the ranges isValid checks
 * them against. Its fields are public and mutable, and callers read and assign them directly.
 */
package braralor.com.data;

//	1. @Detail: Beacon配置类
////////////////////////////////////////////////////////////////////////////////////////////////////
public class BeaconConfig
{
	/**
	 * Equals the default of txPower.
	 */
	public static final int	 	DEF_TXPOWER		= 0xC5;
	public static final int	 	DEF_BLE_BRPOWER	= 7;
	/**
	 * The default gap of -1 lies below MIN_GAP.
	 */
	public static final int	 	DEF_BLE_BEACON_GAP	= -1;

	//BRPOWER 可调范围
	public static final int	 	MIN_BRPOWER		= 0;
	public static final int	 	MAX_BRPOWER		= 7;

	//GAP 可调范围
	public static final int	 	MIN_GAP			= 100;
	public static final int	 	MAX_GAP			= 10000;

	//TXPower 可调范围
	public static final int	 	MIN_TXPOWER		= -128;
	public static final int	 	MAX_TXPOWER		= 127;

	//电量，默认值
	public static final int	 	MAX_BATTERY		= -1;

	//默认不支持
	public static final int		IS_SUPPORTS		= 0;

	//默认V2
	public static final int		CURR_VERSION	= 2;

	public UniId 	uuid 		= new UniId(0, 0);
	public long		major 		= 0;
	public long 	minor 		= 0;
	/**
	 * A battery value of -1 is the default used before any reading is stored.
	 */
	public int		battery 	= MAX_BATTERY;
	public int		supports 	= IS_SUPPORTS;
	public int		status 		= 1;
	public String	name 		= null;

	public int 		version 	= CURR_VERSION;
	/**
	 * Power and gap start at -1, below their minimums, so they must be set before isValid can
	 * pass.
	 */
	public long		Power		= -1;
	public long		gap			= -1;
	public long		txPower 	= 0x00C5;


	//	仅版本1且各参数在可调范围内时有效
	public final boolean 	isValid()	{
		// Defaults never pass: version is 2, Power and gap are -1, and txPower 0xC5 (197) exceeds
		// 127.
		return	version == 1 &&
				MIN_BRPOWER <= Power && Power <= MAX_BRPOWER &&
				MIN_GAP <= gap && gap <= MAX_GAP &&
				MIN_TXPOWER <= txPower && txPower <= MAX_TXPOWER;
	}
}
