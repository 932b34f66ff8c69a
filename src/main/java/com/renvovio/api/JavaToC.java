/*
 * Holds integer and byte codes shared with the native layer, plus three static wrappers that pass
 * their arguments unchanged to IVIEWSAVAPIs and return its result. Most command codes come in
 * request/response pairs in which the even request is followed by the odd response one higher. The
 * header comment of ctrlJava2c names these APP_CTRL codes as the values for its cmdType argument.
 * Groups reuse the same small numbers: 0 is both a parse-success result and a push type. A value
 * therefore only has meaning together with its group.
 */
package com.renvovio.api;

public class JavaToC {
	
	/**
	 * 公共控制命令的头文件声明
	 */
	public static final int APP_CTRL_UNLOCK_REQ = 100; 
	/**
	 * From 100 through 155 the codes step by two, each request n paired with response n+1. For
	 * example, unlock request 100 pairs with 101, and RSSI request 154 pairs with 155.
	 */
	public static final int APP_CTRL_UNLOCK_RESP = 101; 
	public static final int APP_CTRL_GET_ALARM_SETTING_REQ = 102; 
	public static final int APP_CTRL_GET_ALARM_SETTING_RESP = 103; 
	public static final int APP_CTRL_SET_ALARM_SETTING_REQ = 104; 
	public static final int APP_CTRL_SET_ALARM_SETTING_RESP = 105; 
	public static final int APP_CTRL_GET_RECORD_SETTING_REQ = 106; 
	public static final int APP_CTRL_GET_RECORD_SETTING_RESP = 107; 
	public static final int APP_CTRL_SET_RECORD_SETTING_REQ = 108; 
	public static final int APP_CTRL_SET_RECORD_SETTING_RESP = 109; 
	public static final int APP_CTRL_GET_FIRMWARE_VERSION_REQ = 110; 
	public static final int APP_CTRL_GET_FIRMWARE_VERSION_RESP = 111; 
	public static final int APP_CTRL_UPDATE_FIRMWARE_REQ = 112; 
	public static final int APP_CTRL_UPDATE_FIRMWARE_RESP = 113; 
	public static final int APP_CTRL_GET_BATTERY_LEVEL_REQ = 114; 
	public static final int APP_CTRL_GET_BATTERY_LEVEL_RESP = 115; 
	public static final int APP_CTRL_GET_VIDEO_RECORD_LIST_REQ = 116; 
	public static final int APP_CTRL_GET_VIDEO_RECORD_LIST_RESP = 117; 
	public static final int APP_CTRL_GET_VIDEO_RECORD_DATA_REQ = 118; 
	public static final int APP_CTRL_GET_VIDEO_RECORD_DATA_RESP = 119; 
	public static final int APP_CTRL_PAUSE_VIDEO_RECORD_DATA_REQ = 120; 
	public static final int APP_CTRL_PAUSE_VIDEO_RECORD_DATA_RESP = 121; 
	public static final int APP_CTRL_DELETE_VIDEO_RECORD_DATA_REQ = 122; 
	public static final int APP_CTRL_DELETE_VIDEO_RECORD_DATA_RESP = 123; 
	public static final int APP_CTRL_UART_REQ = 124; 
	public static final int APP_CTRL_UART_RESP = 125; 
	public static final int APP_CTRL_DOWNLOAD_VIDEO_FILE_REQ = 126; 
	public static final int APP_CTRL_DOWNLOAD_VIDEO_FILE_RESP = 127; 
	public static final int APP_CTRL_LEARN_IR_REQ = 128; 
	public static final int APP_CTRL_LEARN_IR_RESP = 129; 
	public static final int APP_CTRL_SEND_IR_REQ = 130; 
	public static final int APP_CTRL_SEND_IR_RESP = 131; 
	public static final int APP_CTRL_SET_TIMEZONE_REQ = 132; 
	public static final int APP_CTRL_SET_TIMEZONE_RESP = 133; 
	public static final int APP_CTRL_SET_RESOLUTION_REQ = 134; 
	public static final int APP_CTRL_SET_RESOLUTION_RESP = 135; 
	public static final int APP_CTRL_SET_RECODE_WITH_TIME_REQ = 136; 
	public static final int APP_CTRL_SET_RECODE_WITH_TIME_RESP = 137; 
	public static final int APP_CTRL_GET_RESOLUTION_REQ = 138; 
	public static final int APP_CTRL_GET_RESOLUTION_RESP = 139; 
	public static final int APP_CTRL_GET_SD_CARD_INFO_REQ = 140; 
	public static final int APP_CTRL_GET_SD_CARD_INFO_RESP = 141; 
	public static final int APP_CTRL_FORMAT_SD_CARD_REQ = 142; 
	public static final int APP_CTRL_FORMAT_SD_CARD_RESP = 143; 
	public static final int APP_CTRL_PLAY_AUDIO_REQ = 144; 
	public static final int APP_CTRL_PLAY_AUDIO_RESP = 145; 
	public static final int APP_CTRL_GET_FIREFLY_DEVICE_LIST_REQ = 146; 
	public static final int APP_CTRL_GET_FIREFLY_DEVICE_LIST_RESP = 147; 
	public static final int APP_CTRL_GET_FIREFLY_CHILD_VIDEO_REQ = 148; 
	public static final int APP_CTRL_GET_FIREFLY_CHILD_VIDEO_RESP = 149; 
	public static final int APP_CTRL_SET_FIREFLY_CHILD_NAME_REQ = 150; 
	public static final int APP_CTRL_SET_FIREFLY_CHILD_NAME_RESP = 151; 
	public static final int APP_CTRL_GET_DEVICE_STATUS_REQ = 152; 
	public static final int APP_CTRL_GET_DEVICE_STATUS_RESP = 153; 
	public static final int APP_CTRL_GET_DEVICE_RSSI_REQ = 154; 
	public static final int APP_CTRL_GET_DEVICE_RSSI_RESP = 155; 
	/**
	 * Stream frame types use small values well below the 100 command range: I-frame 2, P-frame 3
	 * and audio 4.
	 */
	public static final int APP_CTRL_GET_AUDIO_RESP = 4; 
	public static final int APP_CTRL_GET_VIDEO_IFRAME_RESP = 2; 
	public static final int APP_CTRL_GET_VIDEO_PFRAME_RESP = 3; 
	public static final int APP_CTRL_SEND_TYPE_AUDIO = 5; 
	public static final int APP_CTRL_SEND_TYPE_8K_AUDIO = 6; 
	/**
	 * The LAN and P2P codes 8, 9, 10 and 11 share this small-number space with the frame and send
	 * types; 7 is not used anywhere in this class.
	 */
	public static final int APP_CTRL_LAN_GET_AV_DATA_RESP = 8; 
	public static final int APP_CTRL_LAN_SET_AV_STOP_REQ = 10; 
	public static final int APP_CTRL_LAN_SET_AV_START_REQ = 11; 
	public static final int APP_CTRL_P2P_RESP = 9; 
	
	/**
	 * Parse results use 0 for success and -101 for failure, so a zero test is enough to detect
	 * success.
	 */
	public static final int APP_CTRL_DATA_ANALYSIS_FAILED = -101; 
	public static final int APP_CTRL_DATA_ANALYSIS_SUCCESSED = 0; 

	/**
	 * This block does not follow the plus-one pattern. The two requests are 20 and 21, and their
	 * responses are 22 and 23, so each response is its request plus two.
	 */
	public static final int APP_CTRL_AV_START_REQ = 20; 
	public static final int APP_CTRL_AV_STOP_REQ = 21; 
	public static final int APP_CTRL_AV_START_RESP = 22; 
	public static final int APP_CTRL_AV_STOP_RESP = 23; 
	/**
	 * Codes 25 and 27 have no paired request value in this class.
	 */
	public static final int APP_CTRL_AV_DISPLACED = 25; 
	public static final int APP_CTRL_DEVICE_OFFLINE = 27; 
 
	/**
	 * Values above 10000 keep these two codes clear of every other range here; the next highest
	 * code is 1001.
	 */
	public static final int APP_CTRL_USER_ONLINE_RESP = 10002; 
	public static final int APP_CTRL_LIVE_VIDEO_AUTHORITY_RESP = 10003; 
 
	/**
	 * These two codes follow the plus-one pattern: request 1000, response 1001.
	 */
	public static final int DEVICE_SETTING_COMB_CMD = 1000 ;
	public static final int DEVICE_SETTING_COMB_CMD_BACK = 1001;
	
    /**
     * Device-setting codes run from 204 to 225, each even request followed by its odd response.
     */
    public static final int DEVICE_SET_CMD_GET_IR_LED_REQ = 204;

    public static final int  DEVICE_SET_CMD_GET_IR_LED_RESP = 205;

    public static final int  DEVICE_SET_CMD_SET_IR_LED_REQ = 206;

    public static final int  DEVICE_SET_CMD_SET_IR_LED_RESP = 207;

    public static final int  DEVICE_SET_CMD_UPDATE_STANDBY_MODE_REQ = 208;

    public static final int  DEVICE_SET_CMD_UPDATE_STANDBY_MODE_RESP = 209;

    public static final int  DEVICE_SET_CMD_TELL_DEVICE_TRANSFER_REQ = 210;

    public static final int  DEVICE_SET_CMD_TELL_DEVICE_TRANSFER_RESP = 211;

    public static final int  DEVICE_SET_CMD_GET_DEVICE_ROTATE_REQ = 212;

    public static final int  DEVICE_SET_CMD_GET_DEVICE_ROTATE_RESP = 213;

    public static final int  DEVICE_SET_CMD_SET_DEVICE_ROTATE_REQ = 214;

    public static final int  DEVICE_SET_CMD_SET_DEVICE_ROTATE_RESP = 215;

    public static final int  DEVICE_SET_CMD_CONTROL_MOTOR_LENTE_REQ = 216;

    public static final int  DEVICE_SET_CMD_CONTROL_MOTOR_LENTE_RESP = 217;

    public static final int  DEVICE_SET_CMD_CONTROL_GET_MUSIC_LIST_REQ = 218;

    public static final int  DEVICE_SET_CMD_CONTROL_GET_MUSIC_LIST_RESP = 219;

    public static final int  DEVICE_SET_CMD_CONTROL_PLAY_MUSIC_REQ = 220;
    
    public static final int  DEVICE_SET_CMD_CONTROL_PLAY_MUSIC_RESP = 221;

    public static final int  DEVICE_SET_CMD_CONTROL_GET_FILL_LIGHT_REQ = 222;

    public static final int  DEVICE_SET_CMD_CONTROL_GET_FILL_LIGHT_RESP = 223;

    public static final int  DEVICE_SET_CMD_CONTROL_SET_FILL_LIGHT_REQ = 224;

    public static final int  DEVICE_SET_CMD_CONTROL_SET_FILL_LIGHT_RESP = 225;
    
    
    /**
     * SD卡文件下载 控制命令
     */
  
    public static final int GET_SD_FILE_LIST_REQ = 0xE4;
    /**
     * Written in hex, 0xE4 through 0xED equal 228 through 237, just past the 204 to 225
     * device-setting range. They again pair each even request with the next odd response.
     */
    public static final int GET_SD_FILE_LIST_RESP = 0xE5;
    public static final int DOWNLOAD_FILE_REQ = 0xE6;
    public static final int DOWNLOAD_FILE_RESP = 0xE7;
    public static final int DELETE_FILE_REQ = 0xE8;
    public static final int DELETE_FILE_RESP = 0xE9;
    public static final int STOP_AUDIO_REQ = 0xEA;
    public static final int STOP_AUDIO_RESP = 0xEB;
    public static final int START_AUDIO_REQ = 0xEC;
    public static final int START_AUDIO_RESP = 0xED;
    
      
	/**
	 * 推送 PUSH 用到的宏
	 */
	public static final int AVAPIS_PUSH_TYPE_REC_REGISTER = 2 ;
	/**
	 * Push types count down from 2 to -1, so the single negative value stands apart from the three
	 * non-negative types.
	 */
	public static final int AVAPIS_PUSH_TYPE_SEND_REGISTER = 1 ;
	public static final int AVAPIS_PUSH_TYPE_REC_HEART = 0 ;
	public static final int AVAPIS_PUSH_TYPE_REC = -1 ;

	
	
	/**
	 *  报警相关用到的宏
	 */
	public static final byte LEARN_IR_START = 1;
	/**
	 * The IR learning actions 1, 2 and 3 are declared as byte, so they can be stored in a byte
	 * without the cast the int codes would need.
	 */
	public static final byte LEARN_IR_STOP = 2;
	public static final byte LEARN_IR_QUERY = 3;
	
	
	/**
	 * Motion levels are evenly spaced steps of 25 (25, 50, 75), all inside the signed byte range
	 * of -128 to 127.
	 */
	public static final byte MOTION_SENSITIVITY_HIGH = 75;
	public static final byte MOTION_SENSITIVITY_MEDIUM = 50;
	public static final byte MOTION_SENSITIVITY_LOW = 25;
	
	/**
	 * Voice levels reuse exactly the motion values. A level byte alone therefore does not show
	 * which of the two settings it belongs to.
	 */
	public static final byte VOICE_SENSITIVITY_HIGH = 75;
	public static final byte VOICE_SENSITIVITY_MEDIUM = 50;
	public static final byte VOICE_SENSITIVITY_LOW = 25;
	
	/*******************************************************************************
	 **
	 * Function name：ctrlJava2c
	 * Description： 命令控制
	 * 
	 * @param 
	 *            cmdType - 控制命令类型( see constS APP_CTRL_...)
	 *            
	 *            reservedData - 控制数据包
	 *            
	 *            paddingData - 备用
	 *            dataSize - 填充数据包长度
	 ******************************************************************************/

	public static int ctrlJava2c(int cmdType, byte[] reservedData, long[] ids, byte[] paddingData,
			  int dataSize){
		
		// Passes all five arguments as given and returns the delegate's int unchanged. No checks
		// happen here, so null arrays or a dataSize beyond the array lengths reach IVIEWSAVAPIs as
		// they are.
		int result = IVIEWSAVAPIs.ctrlJava2c(cmdType, reservedData, ids, paddingData, dataSize);
		return result;
	}
	
	public static int[] pushJava2c(int p2pMsgType,byte[] data, int size, byte[] out){
		// The array from the delegate is returned directly, with no copy or check made in this
		// method.
		int[] result = IVIEWSAVAPIs.pushJava2c(p2pMsgType, data, size, out);
		return result;
	}

	
	public static long bytes2Long(byte[] bf){
		// The result is whatever IVIEWSAVAPIs.bytes2Long yields for bf; any byte order or length
		// handling is decided there, not here.
		long result = IVIEWSAVAPIs.bytes2Long(bf);
		return result;
	}
	
	
}
