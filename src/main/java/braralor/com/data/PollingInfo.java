package braralor.com.data;

/**
 * Status snapshot of one polled device. The update methods overwrite fields with no range checks.
 */
public class PollingInfo  {

    public String name;//设备名称

    /**
     * Holds UniId(1, 1) until updateBeaconInfo replaces it.
     */
    public UniId uuid = new UniId(1L, 1L);

    public int major = 0; //主信息 0~65535
    public int minor = 0; //从信息 0~65535
    public String mac; //设备mac地址
    public int MRssi = 0;//信号强度
    public int status = 1; //状态 0 :强光     1 :弱光     2 :平衡     3 :省电    4 :常亮  5：黑暗传感器
    public int supports = -1;//支持模式   -1 支持所有模式  1强光 2弱光 3平衡 4省电 5常亮 6黑暗传感器
    /**
     * Stays -1 until a broadcast update sets it.
     */
    public int battery = -1;//电池电量   0xff代表不支持上报电量
    public String lastPollingTime;//最后一次收到UDP上报时间
    public String lastConfigTime;//最后一次系统配置时间
    public int beaconSendGap = -1;//beacon 发送间隔  -1：不支持修改 0：  不发  1~ 5000 ms
    public int beaconSendPower = -1;//beacon 发送功率  -1：不支持修改  0~4 每位对应一个发送功率  0：最小  4：  最大

    public int statusSendGap = -1;//beacon 发送间隔  -1：不支持修改 0：  永久  1~ 500 配置次数

    public int devicestype;
    public int firmwareversion = VERSION;//固件版本号
    public int risi=0;//预置信号强度，超过使用新信号强度
    public String manuData = "WS";

    public static final int VERSION =1;

    public static final String ISBEACONTHREE = "0x10";

    public static final int ISBEACON =1;//支持beacon即为1


    public void updateBeaconInfo(UniId uuid, int major, int minor, int MRssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.MRssi = MRssi;
    }

    /**
     * Overwrites all six broadcast fields together; there is no partial update.
     */
    public void updateBroadcastInfo(int status, int supports,  int battery, int beaconSendGap ,int beaconSendPower,int statusSendGap) {
        this.status = status;
        this.supports = supports;
        this.battery = battery;
        this.beaconSendGap = beaconSendGap;
        this.beaconSendPower = beaconSendPower;
        this.statusSendGap = statusSendGap;
    }
}
