package com.ralronor.s49ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralronor.s49ui.ErrorBits.BitData;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Holds an S49 device as its Modbus register image. Status and LED data are derived from the error
 * and device status registers. Parcelable lets it be passed between Android components.
 */
public class S49device implements Parcelable {
		
	public static final int TEMP_UNITS_CELSIUS = 0;
	public static final int TEMP_UNITS_FAHRENHEIT = 1;
	public static final int MIN_SLAVE_ADDRESS = 1;//s49 valid address range
	public static final int DEFAULT_SLAVE_ADDRESS = 0xF6;//s49 default address when unassigned
	/**
	 * No constructor or parcel sets this field, so it starts at 0.
	 */
	private int LEDmode;

	final String status_text_inRange = "At Temp";
	final String status_type_inRange = status_text_inRange; 
	final String status_text_notinRange = "Not In Range"; 
	final String status_type_notinRange = status_text_notinRange; 

	
	/**
	 * Both are set only in setAllStatusValues, and at most one is nonzero at a time.
	 */
	private int alertPriority;
	private int errorPriority;


	/**
	 * The length must stay equal to REGISTER_MAX. Most entries hold 16-bit words, but after
	 * fromByteArray the registers at 18, 40, 42, 170 and 172 may hold merged 32-bit values.
	 */
	private int[] registers = new int[174];//0-173
	
	private boolean inRange;
	private ErrorBits.BitData bitData0=new ErrorBits.BitData(62);
	private ErrorBits.BitData bitData0_small=new ErrorBits.BitData(62);
	private boolean graphing;//is s49 currently graphed
	private boolean pinging;//true during download to indicate we are pinging the device
	private boolean pending;//true if pending an update to this device.
	
	/**
	 * This is not parceled and is not reset by fromByteArray.
	 */
	private long avgMS = 0;//average response time
	
	private String statusText;
	private String statusType;
	
	public static final int LENGTHOFMOD = 10;
	public static final int LENGTHOFTAG = 16;
	public static final int LENGTHOSN = 32;

	//bootloader: mnemonic message register
	public static final int REGISTER_PSWW = 0;//mnemonic message
	
	//generic device registers
	public static final int REGISTER_MOD = 1;//model, 10 bytes
	public static final int REGISTER_TAG = 6;//user tag 16 bytes
	public static final int REGISTER_FWV = 14;//master firmware version
	public static final int REGISTER_FWV_S = 15;//slave firmware version
	
	//PID values
	public static final int REGISTER_CMS = 27;//0x1B Controller mode Statemachine read-write
	public static final int REGISTER_HYS = 28;//0x1C Hysteresis read-write
	public static final int REGISTER_KP = 29;//0x1D Proportional gain (Kp) read-write
	public static final int REGISTER_KI = 30;//0x1E Integral gain (Ki) read-write
	public static final int REGISTER_KD = 31;//0x1F Derivative gain (Kd) read-write
	public static final int REGISTER_CT = 32;//0x20 Current temperature read-only
	public static final int REGISTER_RT = 33;//0x21 Ramp time read-only
	public static final int REGISTER_CTO = 34;//0x22 Current temperature offset read-only
	public static final int REGISTER_TCR = 35;//0x23 Temp control reference temperature read-write
	
	//configuration	
	public static final int REGISTER_MAINS_V =17; //0x11 Slave mains frequency voltage read only
	public static final int REGISTER_TOD = 18;//0x12 Temp control output duty read only
	public static final int REGISTER_TMU = 26;//0x1A Temperature measurement unit read-write
	public static final int REGISTER_SLA = 23;//0x17 Slave address read-write
	public static final int REGISTER_ERR1 = 62;//0x3E Error register 1 (lower word) read-only
	public static final int REGISTER_ERR2 = 63;//0x3F Error register 2 (upper word) read-only
	public static final int REGISTER_CDS = 61;//0x3D Current device status read-only
	public static final int REGISTER_CUS = 60;//0x3C Current user status read-only
	public static final int REGISTER_TDELTA =21;//0x15 Temperature delta read only
	public static final int REGISTER_TMEAS = 20;//0x14 Temp measured read-only
	public static final int REGISTER_BRDID = 116;//0x74 Slave board ID read only
	public static final int REGISTER_BRDIDCNT = 117;//0x75 Slave board ID counter read only
	public static final int REGISTER_PRODGEN = 118;//0x76 Slave production generation read only
	public static final int REGISTER_HWVERSION = 119;//0x77 Slave hardware version read only
	public static final int REGISTER_BOOTVERH = 120;//0x78 Slave boot loader version hi read only
	public static final int REGISTER_BOOTVERL = 121;//0x79 Slave boot loader version lo read only
	
	
	//Communications, User switches
	public static final int REGISTER_CST = 22;//0x16 Current slave temp target read only
	public static final int REGISTER_LTA = 25;//0x19 Low temperature alarm read only
	public static final int REGISTER_HTA = 24;//0x18 High temperature alarm read only
	public static final int REGISTER_TADJ1 = 56;//0x38	Temperature adjust parameter 1 read only
	public static final int REGISTER_TADJ2 = 57;//0x39 Temperature adjust parameter 2 read only
	public static final int REGISTER_TAS = 55;//0x37 Temperature adjust select read only
	public static final int REGISTER_TC1 = 58;//0x3A Thermocouple type 1 read only
	public static final int REGISTER_TC2 = 59;//0x3B Thermocouple type 2 read only
	public static final int REGISTER_MAXSLA = 49;//0x31 Maximum slave address read-only
	public static final int REGISTER_MAXCST = 50;//0x32 Maximum slave core temperature read-only
	public static final int REGISTER_CSTART = 51;//0x33 Control start mode read-only
	public static final int REGISTER_WSTART = 52;//0x34 Wait until SOT valid? read-only
	public static final int REGISTER_WDR = 53;//0x35 Watch dog reset enabled? read-only

	//register containing the command enter values
	public static final int REGISTER_CMD = 54;//0x36
	
	//firmware and cal aid registers 
	public static final int REGISTER_PWRRLY = 42;//0x2A Power relay control read-write
	public static final int REGISTER_CCG = 38;//0x26 Temperature control gear read-write
	public static final int REGISTER_CJTCR = 36;//0x24 Cold junction temp control reference write-only
	public static final int REGISTER_CJDELTA = 46;//0x2E Cold junction temperature delta read only
	public static final int REGISTER_STT = 37;//0x25 Set temperature read only
	public static final int REGISTER_TVALID = 39; //0x27 temp valid read only
	
	
	//Calibration aid registers
	public static final int REGISTER_TCJ1 = 44;//0x2C Cold junction temperature 1 read only
	public static final int REGISTER_TCJ2 = 45;//0x2D Cold junction temperature 2 read only
	public static final int REGISTER_MDA = 16;//0x10 Modbus address write only
	
	public static final int REGISTER_EOT = 40;//0x28 Effective operating temperature read only
	public static final int REGISTER_CFGMAJ = 47;//0x2F config vstring major version read only
	public static final int REGISTER_CFGMIN = 48;//0x30 config vstring minor version read only
	 
	//Command enter values
	public static final int CMD_FORCE_TIMEOUT_ERROR = 0x0001;
	public static final int CMD_ENTER_STANDY_STATE = 0x0002;
	public static final int CMD_RESET = 0x0003;
	public static final int CMD_PING = 0x0004;
	public static final int CMD_TOGGLE_COMM_PROTOCAL=0x0005;
	public static final int CMD_LOAD_FIRST_LOG_ENTRY=0x0006;
	public static final int CMD_LOAD_NEXT_LOG_ENTRY=0x0007;
	public static final int CMD_DOWNLOAD_NEW_FW_MASTER=0x0008;
	public static final int CMD_DOWNLOAD_NEW_FW_SLAVE=0x0009;
	public static final int CMD_RESTORE_FACTORY_DEFAULTS=0x000A;
	public static final int CMD_STANDBY_TO_NORMAL_STATE=0x000B;
	public static final int CMD_STANDBY_TO_LOCK_STATE=0x000C;
	public static final int CMD_STANDBY_TO_INIT_STATE=0x000D;
	
	//FWU Sub ModBus Command ID definitions
	public static final int S49FCmd_isMasterFirmwareImage = 0x0001; // check if Master is in FWU special operation mode
	public static final int S49FCmd_isSlaveFirmareImage = 0x0002; // check if Slave is in FWU special operation mode
	public static final int S49FCmd_loadNextBadMasterFirmwarePacketID= 0x0003; // get next 'bad packet ID' based on 'goodOffset' parameter
	public static final int S49FCmd_getNextBadSlaveFirmwarePacketID= 0x0004; // get next 'bad packet ID' based on 'goodOffset' parameter
	public static final int S49FCmd_flagPendingMasterImage= 0x0005; // flag pending firmware update (set flag in Flash) *Challenge reqired
	public static final int S49FCmd_flagPendingSlaveImage= 0x0006; // flag pending firmware update (set flag in Flash) for a Slave *Challenge reqired
	public static final int S49FCmd_generateMasterImageCRC = 0x0007; // This command requests Master CRC calculation (initiate)
	public static final int S49FCmd_generateSlaveImageCRC = 0x0009; // This command requests Slave CRC calculation 
	public static final int S49FCmd_loadSlaveImageCRC = 0x0008; // Load calculated Slave Firmware Image CRC (after CRC is completed)
	public static final int S49FCmd_eraseFlash = 0x000A; // Prepare Flash for Firmware Download (erase Flash)^
	
	public static final int fCR_uCM_Mode = 0x0001; //if returned value in S49FCmd_isMasterFirmwareImage is this, the Master NODE is in FWU special operation mode
	public static final int fCR_uCS_Mode = 0x0002; //if returned value in S49FCmd_isSlaveFirmareImage is this, the SLAVE NODE is in FWU special operation mode
	public static final int fCR_uCS_getNextBadCompleted = 0x0003;
	public static final int fCR_uCM_flagPendingImageCompleted = 0x0004; // set flag in flash *Challenge reqired
	public static final int fCR_uCS_FlagPendingInitiated = 0x0005; 
	public static final int fCR_uCS_flagPendingImageCompleted = 0x0006; // set flag in flash *Challenge reqired
	public static final int fCR_uCS_crcInitiated = 0x0007;
	public static final int fCR_uCM_EraseFlashCompleted = 0x000A;//10
	public static final int fCR_uCS_crcCalculated = 0x0008;
	public static final int fCR_uCM_EraseFlashInitiated = 0x0009;
	public static final int fCR_uCS_EraseFlashInitiated = 0x000B;
	public static final int fCR_uCS_EraseFlashCompleted = 0x000C;
	public static final int fCR_uCM_ImageInfoProcessed = 0x000D;
	public static final int fCR_uCS_ImageInfoProcessed = 0x000E; // loadSlaveImageCRC
	

	//note: registers between 64 and 115 are unused

	public static final int REGISTER_BASE = 0x0;
	public static final int REGISTER_UNUSED_BLOCK_1_START = 64;
	public static final int REGISTER_UNUSED_BLOCK_1_END = 115;
	public static final int REGISTER_EEPROMADDR = 122;
	public static final int REGISTER_EEPROMDATA = 123;
	public static final int REGISTER_SCRATCHADDR = 124;
	public static final int REGISTER_SCRATCHDATA = 125;
	public static final int REGISTER_V5RAILV = 126;
	public static final int REGISTER_V5RAILCNT = 127;
	public static final int REGISTER_IMEAS = 128;
	public static final int REGISTER_ISENSEV = 129;
	public static final int REGISTER_ISENSECNT = 130;
	public static final int REGISTER_ADC1TCCNT = 131;
	public static final int REGISTER_ADC2TCCNT = 132;
	public static final int REGISTER_ADC1TSCNT = 133;
	public static final int REGISTER_ADC2TSCNT = 134;
	public static final int REGISTER_JACKETID = 135;
	public static final int REGISTER_JACKETIDCNT = 136;
	public static final int REGISTER_ZEROCROSS = 137;
	public static final int REGISTER_TRIAC = 138;
	public static final int REGISTER_CTRLRELAY = 139;
	public static final int REGISTER_SAFETYRELAY = 140;
	public static final int REGISTER_PREVRESET = 141;
	public static final int REGISTER_EXITCODE = 142;
	public static final int REGISTER_BUFSTATUS = 143;
	public static final int REGISTER_STACKSTATUS = 144;
	public static final int REGISTER_CONFIGSEL = 145;
	public static final int REGISTER_ITHRESHONHIGH = 146;
	public static final int REGISTER_ITHRESHONLOW = 147;
	public static final int REGISTER_ITHRESHOFF = 148;
	public static final int REGISTER_CURRENTMONSUSPEND = 149;
	public static final int REGISTER_NOOP_LTASLAVE = 150;
	public static final int REGISTER_LTT = 151;
	public static final int REGISTER_SN = 152;//0x98 Serial Number, 32 bytes are read
	public static final int REGISTER_CONFIG_DATE_MMDD = 168;
	public static final int REGISTER_CONFIG_DATE_YEAR = 169;
	public static final int REGISTER_FACCRC = 172;
	public static final int REGISTER_USERCRC = 170;
	/**
	 * This is the register count, one past the last valid index, and it matches the length of
	 * registers.
	 */
	public static final int REGISTER_MAX = 174;

	

	
	

		
	public S49device(int ModbusAddress, String SerialNumber, String UserTag, 
			int CMS, int CommandState, int Err, int Cds, 
			TempUnits Units, int TADJ2, int CST, int LTA, int HTA, int SLA, boolean Graphing)
	{
		super();
		registers[REGISTER_MDA]=ModbusAddress;
		setRegistersFromString(REGISTER_SN,LENGTHOSN/2,SerialNumber);
		
		registers[REGISTER_CMS]=CMS;
		registers[REGISTER_CMD]=CommandState;

		// A 32-bit error word is split into two registers. For example, Err = 0x00030001 gives
		// ERR1 = 0x0001 and ERR2 = 0x0003.
		registers[REGISTER_ERR1]=Err&0xFFFF;
		registers[REGISTER_ERR2]=(Err>>16)&0xFFFF;
		registers[REGISTER_CDS]=Cds;
		// This stores the enum's ordinal, so reordering TempUnits changes the value written.
		registers[REGISTER_TMU]=Units.ordinal();
		// For example, TADJ2 = 25 stores 250 here and 249 in TADJ1.
		registers[REGISTER_TADJ2]=TADJ2*10;
		registers[REGISTER_TADJ1]=TADJ2*10-1;
		
		registers[REGISTER_CST]=CST;
		registers[REGISTER_LTA]=LTA;
		registers[REGISTER_HTA]=HTA;
		registers[REGISTER_SLA]=SLA;
		setTAG(UserTag);
		// An empty model string fills all five model registers with zeros.
		setMOD("");

		
		
		graphing = Graphing;
		pinging=false;
		pending=false;
		statusText = "";
		statusType = "";
		// This must come after ERR1, ERR2 and CDS are filled in and the flags are set, because the
		// status is derived from them.
		setAllStatusValues();
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. LEDmode and avgMS are not
	 * carried, so they come back as 0.
	 */
	public S49device(Parcel in) {
		
		super();
		// Fills the existing 174-element array, so the parcel must hold an array of that same
		// length.
		in.readIntArray(registers);
		if(in.readInt()!=0){graphing=true;}else{graphing=false;}//order must match the parcels
		if(in.readInt()!=0){pinging=true;}else{pinging=false;}
		if(in.readInt()!=0){pending=true;}else{pending=false;}
		// Status fields are recomputed rather than parceled.
		setAllStatusValues();
	}
	
	/**
	 * data must not be null. All registers start at 0 before the bytes are applied.
	 */
	public S49device(byte[] data) {
		super();
		fromByteArray(data);
	}
	
	
	/**
	 * Shorter input leaves the remaining registers at 0, and extra entries are ignored. Unlike
	 * fromByteArray, no 32-bit words are merged here.
	 */
	public S49device(int[] registers) {
		super();
		// copy in as many registers as possible.
		int len = Math.min(registers.length, this.registers.length);
		System.arraycopy(registers, 0, this.registers, 0, len);
		
		graphing = false;
		pinging = false;
		pending = false;
		statusText = "";
		statusType = "";
		setAllStatusValues();
	}



	public void fromByteArray(byte[] data) {
		// An odd trailing byte is dropped, since only whole words are decoded.
		int numWords = data.length/2;
		int[] reg = new int[numWords];
		for(int i=0;i<numWords;i++) {
			// Each pair of bytes becomes one register, high byte first. For example, 0x12, 0x34
			// gives 0x1234. The masks stop sign extension of the signed bytes.
			reg[i] = ((data[i*2]<<8)&0xFF00) | (data[i*2+1]&0x00FF);
		}

		// Registers past the received words keep their previous values, and words past index 173
		// are ignored.
		int len = Math.min(reg.length, this.registers.length);
		System.arraycopy(reg, 0, this.registers, 0, len);
		

		// 32-bit values span two registers; merge the upper word
		// into the first register when both words were received.
		int[] reg32 = { REGISTER_TOD, REGISTER_PWRRLY, REGISTER_EOT, REGISTER_USERCRC, REGISTER_FACCRC };
		// The device sends the low word first. For example, if register 40 holds 0xABCD and
		// register 41 holds 0x1234, register 40 becomes 0x1234ABCD. The test r32 < numWords - 1
		// means r32+1 arrived in this same frame. Otherwise the register keeps its own 16-bit
		// word. The upper register still holds its word on its own after the merge.
		for (int r32 : reg32) {
			if(r32 < (numWords - 1)) {
				registers[r32] = (registers[r32]&0x0000FFFF) | ((registers[r32+1]<<16)&0xFFFF0000);
			}
		}
		
		// These reads run after the 32-bit merge, so the log shows the merged TOD and EOT values.
		int mda = getMDA();
		String mod = getMOD();
		int tod = getTOD();
		float eot = getEOT();
		int temp = getCurrenttemp();
		String tag = getTAG();
		
		FileLogger.appendLog(false, "s49device from byte[] - mda: " + mda + " mod: " + mod + " tag: " + tag + " tod: " + tod + " eot: " + eot + " temp: " + temp);

		// Every call clears graphing, pinging and pending, even on an existing object, and then
		// rebuilds the status.
		graphing = false;
		pinging = false;
		pending = false;
		statusText = "";
		statusType = "";
		setAllStatusValues();

	}

	
	public int getLEDmode()
	{
		return this.LEDmode;
	}
	
	public void setLEDmode(int mode)
	{
		this.LEDmode=mode;
	}
	
	
	public void setMDA(int newvalue){registers[REGISTER_MDA]=newvalue;}
	public int getMDA(){return registers[REGISTER_MDA];}
	
	/**
	 * The tag takes 8 registers, 6 through 13, at two bytes per register.
	 */
	public void setTAG(String newvalue){setRegistersFromString(REGISTER_TAG,LENGTHOFTAG/2,newvalue);}
	public String getTAG(){return getStringFromRegister(REGISTER_TAG,LENGTHOFTAG/2);}
	
	private String getStringFromRegister(int regstart,int regcount)
	{
		char[] t=new char[regcount*2];
		for(int i=0;i<regcount;i++)
		{
			int reg =registers[regstart+i];
			char n1 = (char) ((reg>>8)&0xFF);
			char n2 = (char) (reg&0xFF);
			t[i*2]=n1;
			t[i*2+1] = n2;
		}
		return new String(t);
	}
	/**
	 * Uses the platform default charset. Bytes beyond regcount*2 are cut off, and shorter input is
	 * padded with zeros.
	 */
	private void setRegistersFromString(int regstart,int regcount,String value)
	{
		byte[] b=value.getBytes();
		for(int i=0;i<regcount;i++)
		{
			byte n1 = (byte)(i*2<b.length?b[i*2]:0);
			byte n2 = (byte)(i*2+1<b.length?b[i*2+1]:0);
			registers[regstart+i] = ((n1&0xFF)<<8) | (n2&0xFF);
		}
		
	}
	
	
	/**
	 * Setters in this group call setAllStatusValues. Only changes to CMS-independent ERR1, ERR2
	 * and CDS alter the computed status, because nothing else in the registers is read there.
	 */
	public void setCMS(int v){registers[REGISTER_CMS]=v;setAllStatusValues();}
	public int getCMS(){return registers[REGISTER_CMS];}
	
	public void setERR1(int x){registers[REGISTER_ERR1]=x;setAllStatusValues();}
	public int getERR1(){return registers[REGISTER_ERR1];}
	
	public void setERR2(int x){registers[REGISTER_ERR2]=x;setAllStatusValues();}
	public int getERR2(){return registers[REGISTER_ERR2];}
	
	public void setCDS(int v){registers[REGISTER_CDS]=v;setAllStatusValues();}
	public int getCDS(){return registers[REGISTER_CDS];}
	
	public void setTMU(int v){registers[REGISTER_TMU]=v;}
	public int getTMU(){return registers[REGISTER_TMU];}
	
	/**
	 * Current temperature is stored in REGISTER_TADJ2, so setting it also refreshes the status.
	 */
	public int getCurrenttemp(){return getTADJ2();}
	public void setCurrenttemp(int x){setTADJ2(x);}

	public void setTADJ2(int x){registers[REGISTER_TADJ2]=x;setAllStatusValues();}
	public int getTADJ2(){return registers[REGISTER_TADJ2];}

	public void setCST(int v){registers[REGISTER_CST]=v;setAllStatusValues();}
	public int getCST(){return registers[REGISTER_CST];}
	
	public void setLTA(int v){registers[REGISTER_LTA]=v;setAllStatusValues();}
	public int getLTA(){return registers[REGISTER_LTA];}
	
	public void setHTA(int v){registers[REGISTER_HTA]=v;setAllStatusValues();}
	public int getHTA(){return registers[REGISTER_HTA];}
	
	public void setSLA(int v){registers[REGISTER_SLA]=v;setAllStatusValues();}
	public int getSLA(){return registers[REGISTER_SLA];}
	
	public int getTADJ1(){return registers[REGISTER_TADJ1];}
	public void setTADJ1(int x){registers[REGISTER_TADJ1]=x;}
	
	public int getTAS(){return registers[REGISTER_TAS];}
	public void setTAS(int x){registers[REGISTER_TAS]=x;}
	
	public int getTC1(){return registers[REGISTER_TC1];}
	public void setTC1(int x){registers[REGISTER_TC1]=x;}
	
	public int getTC2(){return registers[REGISTER_TC2];}
	public void setTC2(int x){registers[REGISTER_TC2]=x;}
	
	public int getFWV(){return registers[REGISTER_FWV];}
	public void setFWV(int x){registers[REGISTER_FWV]=x;}
	

	
	public int getCUS(){return registers[REGISTER_CUS];}
	public void setCUS(int x){registers[REGISTER_CUS]=x;}
	
	public int getTOD(){return registers[REGISTER_TOD];}
	public void setTOD(int x){registers[REGISTER_TOD]=x;}
	
	public int getTMEAS(){return registers[REGISTER_TMEAS];}//current measured temp
	public void setTMEAS(int x){registers[REGISTER_TMEAS]=x;}
	
	public int getTDELTA(){return registers[REGISTER_TDELTA];}
	public void setTDELTA(int x){registers[REGISTER_TDELTA]=x;}
	
	public int getCT(){return registers[REGISTER_CT];}
	public void setCT(int x){registers[REGISTER_CT]=x;}
	
	public int getRT(){return registers[REGISTER_RT];}
	public void setRT(int x){registers[REGISTER_RT]=x;}
	
	public int getCTO(){return registers[REGISTER_CTO];}
	public void setCTO(int x){registers[REGISTER_CTO]=x;}
	
	public int getTCR(){return registers[REGISTER_TCR];}
	public void setTCR(int x){registers[REGISTER_TCR]=x;}
	
	public int getHYS(){return registers[REGISTER_HYS];}
	public void setHYS(int x){registers[REGISTER_HYS]=x;}
	
	public int getKP(){return registers[REGISTER_KP];}
	public void setKP(int x){registers[REGISTER_KP]=x;}
	
	public int getKI(){return registers[REGISTER_KI];}
	public void setKI(int x){registers[REGISTER_KI]=x;}
	
	public int getKD(){return registers[REGISTER_KD];}
	public void setKD(int x){registers[REGISTER_KD]=x;}

	public int getFWV_S(){return registers[REGISTER_FWV_S];}
	public void setFWV_S(int x){registers[REGISTER_FWV_S]=x;}
	
	public int getCJTCR(){return registers[REGISTER_CJTCR];}
	public void setCJTCR(int x){registers[REGISTER_CJTCR]=x;}
	
	public int getSTT(){return registers[REGISTER_STT];}
	public void setSTT(int x){registers[REGISTER_STT]=x;}

	
	public int getMAINS_V(){return registers[REGISTER_MAINS_V];}
	public void setMAINS_V(int x){registers[REGISTER_MAINS_V]=x;}


	/**
	 * The model takes 5 registers, 1 through 5.
	 */
	public String getMOD(){return getStringFromRegister(REGISTER_MOD,LENGTHOFMOD/2);}
	public void setMOD(String value){setRegistersFromString(REGISTER_MOD,LENGTHOFMOD/2,value);}
	
	public int getTVALID(){return registers[REGISTER_TVALID];}
	public void setTVALID(int x){registers[REGISTER_TVALID]=x;}

	public int getCMD(){return registers[REGISTER_CMD];}
	public void setCMD(int x){registers[REGISTER_CMD]=x;}
	
	public int getPSWW(){return registers[REGISTER_PSWW];}
	public void setPSWW(int x){registers[REGISTER_PSWW]=x;}
	
	public int getCCG(){return registers[REGISTER_CCG];}
	public void setCCG(int x){registers[REGISTER_CCG]=x;}
	
	/**
	 * Reads the merged 32-bit value of REGISTER_EOT as IEEE 754 float bits, big-endian. For
	 * example, 0x3F800000 gives 1.0f. This depends on fromByteArray having already put the upper
	 * word into bits 16-31.
	 */
	public float getEOT(){
		byte[] b4=new byte[4];
		ByteBuffer buf=ByteBuffer.wrap(b4);
		try {
			buf.putInt(0, registers[REGISTER_EOT]);
		}
		catch(Exception e) {
			// On any exception the result is 0.0f, because all-zero bits read as a float are zero.
			FileLogger.appendLog(false, "exception so setting EOT to 0");
			buf.putInt(0, 0);
		}
		// The absolute putInt leaves the buffer position at 0, so this relative getFloat reads
		// back the same four bytes.
		float f=buf.getFloat();
		return f;
	}
	public void setEOT(float x){
		byte[] bytes = 
			    ByteBuffer.allocate(4).putFloat(x).array();
		// Stored as fromByteArray leaves it: the merged word, big-endian, at REGISTER_EOT, and
		// the upper word on its own in the next register.
		registers[REGISTER_EOT] = ByteBuffer.wrap(bytes).getInt();
		registers[REGISTER_EOT+1] = ((bytes[0]&0xFF)<<8) | (bytes[1]&0xFF);
	}

	public int getPWRRLY(){return registers[REGISTER_PWRRLY];}
	public void setPWRRLY(int x){registers[REGISTER_PWRRLY]=x;}
	
	public int getTCJ1(){return registers[REGISTER_TCJ1];}
	public void setTCJ1(int x){registers[REGISTER_TCJ1]=x;}
	
	public int getTCJ2(){return registers[REGISTER_TCJ2];}
	public void setTCJ2(int x){registers[REGISTER_TCJ2]=x;}
	
	public int getCJDELTA(){return registers[REGISTER_CJDELTA];}
	public void setCJDELTA(int x){registers[REGISTER_CJDELTA]=x;}

	
	public int getCFGMIN(){return registers[REGISTER_CFGMIN];}
	public void setCFGMIN(int x){registers[REGISTER_CFGMIN]=x;}
	
	public int getCFGMAJ(){return registers[REGISTER_CFGMAJ];}
	public void setCFGMAJ(int x){registers[REGISTER_CFGMAJ]=x;}
	
	public int getMAXSLA(){return registers[REGISTER_MAXSLA];}
	public void setMAXSLA(int x){registers[REGISTER_MAXSLA]=x;}
	
	public int getMAXCST(){return registers[REGISTER_MAXCST];}
	public void setMAXCST(int x){registers[REGISTER_MAXCST]=x;}
	
	public int getCSTART(){return registers[REGISTER_CSTART];}
	public void setCSTART(int x){registers[REGISTER_CSTART]=x;}
	
	public int getWSTART(){return registers[REGISTER_WSTART];}
	public void setWSTART(int x){registers[REGISTER_WSTART]=x;}
	
	public int getWDR(){return registers[REGISTER_WDR];}
	public void setWDR(int x){registers[REGISTER_WDR]=x;}
	
	public int getBRDID(){return registers[REGISTER_BRDID];}
	public void setBRDID(int x){registers[REGISTER_BRDID]=x;}

	public int getBRDIDCNT(){return registers[REGISTER_BRDIDCNT];}
	public void setBRDIDCNT(int x){registers[REGISTER_BRDIDCNT]=x;}
	
	public int getPRODGEN(){return registers[REGISTER_PRODGEN];}
	public void setPRODGEN(int x){registers[REGISTER_PRODGEN]=x;}
	
	public int getHWVERSION(){return registers[REGISTER_HWVERSION];}
	public void setHWVERSION(int x){registers[REGISTER_HWVERSION]=x;}
	
	public int getBOOTVERH(){return registers[REGISTER_BOOTVERH];}
	public void setBOOTVERH(int x){registers[REGISTER_BOOTVERH]=x;}
	
	public int getBOOTVERL(){return registers[REGISTER_BOOTVERL];}
	public void setBOOTVERL(int x){registers[REGISTER_BOOTVERL]=x;}
	
	public int getEEPROMADDR(){return registers[REGISTER_EEPROMADDR];}
	public void setEEPROMADDR(int x){registers[REGISTER_EEPROMADDR]=x;}
	
	public int getEEPROMDATA(){return registers[REGISTER_EEPROMDATA];}
	public void setEEPROMDATA(int x){registers[REGISTER_EEPROMDATA]=x;}
	
	public int getSCRATCHADDR(){return registers[REGISTER_SCRATCHADDR];}
	public void setSCRATCHADDR(int x){registers[REGISTER_SCRATCHADDR]=x;}
	
	public int getSCRATCHDATA(){return registers[REGISTER_SCRATCHDATA];}
	public void setSCRATCHDATA(int x){registers[REGISTER_SCRATCHDATA]=x;}
	
	public int getV5RAILV(){return registers[REGISTER_V5RAILV];}
	public void setV5RAILV(int x){registers[REGISTER_V5RAILV]=x;}
	
	public int getV5RAILCNT(){return registers[REGISTER_V5RAILCNT];}
	public void setV5RAILCNT(int x){registers[REGISTER_V5RAILCNT]=x;}
	
	public int getIMEAS(){return registers[REGISTER_IMEAS];}
	public void setIMEAS(int x){registers[REGISTER_IMEAS]=x;}
	
	public int getISENSEV(){return registers[REGISTER_ISENSEV];}
	public void setISENSEV(int x){registers[REGISTER_ISENSEV]=x;}

	public int getISENSECNT(){return registers[REGISTER_ISENSECNT];}
	public void setISENSECNT(int x){registers[REGISTER_ISENSECNT]=x;}
	
	public int getADC1TCCNT(){return registers[REGISTER_ADC1TCCNT];}
	public void setADC1TCCNT(int x){registers[REGISTER_ADC1TCCNT]=x;}
	
	public int getADC2TCCNT(){return registers[REGISTER_ADC2TCCNT];}
	public void setADC2TCCNT(int x){registers[REGISTER_ADC2TCCNT]=x;}
	
	public int getADC1TSCNT(){return registers[REGISTER_ADC1TSCNT];}
	public void setADC1TSCNT(int x){registers[REGISTER_ADC1TSCNT]=x;}
	
	public int getADC2TSCNT(){return registers[REGISTER_ADC2TSCNT];}
	public void setADC2TSCNT(int x){registers[REGISTER_ADC2TSCNT]=x;}
	
	public int getJACKETID(){return registers[REGISTER_JACKETID];}
	public void setJACKETID(int x){registers[REGISTER_JACKETID]=x;}
	
	public int getJACKETIDCNT(){return registers[REGISTER_JACKETIDCNT];}
	public void setJACKETIDCNT(int x){registers[REGISTER_JACKETIDCNT]=x;}
	
	public int getZEROCROSS(){return registers[REGISTER_ZEROCROSS];}
	public void setZEROCROSS(int x){registers[REGISTER_ZEROCROSS]=x;}
	
	public int getTRIAC(){return registers[REGISTER_TRIAC];}
	public void setTRIAC(int x){registers[REGISTER_TRIAC]=x;}
	
	public int getCTRLRELAY(){return registers[REGISTER_CTRLRELAY];}
	public void setCTRLRELAY(int x){registers[REGISTER_CTRLRELAY]=x;}
	
	public int getSAFETYRELAY(){return registers[REGISTER_SAFETYRELAY];}
	public void setSAFETYRELAY(int x){registers[REGISTER_SAFETYRELAY]=x;}
	
	public int getPREVRESET(){return registers[REGISTER_PREVRESET];}
	public void setPREVRESET(int x){registers[REGISTER_PREVRESET]=x;}
	
	public int getEXITCODE(){return registers[REGISTER_EXITCODE];}
	public void setEXITCODE(int x){registers[REGISTER_EXITCODE]=x;}
	
	public int getBUFSTATUS(){return registers[REGISTER_BUFSTATUS];}
	public void setBUFSTATUS(int x){registers[REGISTER_BUFSTATUS]=x;}
	
	public int getSTACKSTATUS(){return registers[REGISTER_STACKSTATUS];}
	public void setSTACKSTATUS(int x){registers[REGISTER_STACKSTATUS]=x;}
	
	public int getCONFIGSEL(){return registers[REGISTER_CONFIGSEL];}
	public void setCONFIGSEL(int x){registers[REGISTER_CONFIGSEL]=x;}
	
	public int getITHRESHONHIGH(){return registers[REGISTER_ITHRESHONHIGH];}
	public void setITHRESHONHIGH(int x){registers[REGISTER_ITHRESHONHIGH]=x;}
	
	public int getITHRESHONLOW(){return registers[REGISTER_ITHRESHONLOW];}
	public void setITHRESHONLOW(int x){registers[REGISTER_ITHRESHONLOW]=x;}
	
	public int getITHRESHOFF(){return registers[REGISTER_ITHRESHOFF];}
	public void setITHRESHOFF(int x){registers[REGISTER_ITHRESHOFF]=x;}
	
	public int getCURRENTMONSUSPEND(){return registers[REGISTER_CURRENTMONSUSPEND];}
	public void setCURRENTMONSUSPEND(int x){registers[REGISTER_CURRENTMONSUSPEND]=x;}
	
	public int getNOOP_LTASLAVE(){return registers[REGISTER_NOOP_LTASLAVE];}
	public void setNOOP_LTASLAVE(int x){registers[REGISTER_NOOP_LTASLAVE]=x;}
	
	public int getLTT(){return registers[REGISTER_LTT];}
	public void setLTT(int x){registers[REGISTER_LTT]=x;}
	
	public int getCONFIG_DATE_MMDD(){return registers[REGISTER_CONFIG_DATE_MMDD];}
	public void setCONFIG_DATE_MMDD(int x){registers[REGISTER_CONFIG_DATE_MMDD]=x;}
	
	public int getCONFIG_DATE_YEAR(){return registers[REGISTER_CONFIG_DATE_YEAR];}
	public void setCONFIG_DATE_YEAR(int x){registers[REGISTER_CONFIG_DATE_YEAR]=x;}
	
	/**
	 * The serial number takes 16 registers, 152 through 167.
	 */
	public String getSN(){return getStringFromRegister(REGISTER_SN,LENGTHOSN/2);}
	
	public int getUSERCRC(){return registers[REGISTER_USERCRC];}
	public void setUSERCRC(int x){registers[REGISTER_USERCRC]=x;}
	
	public int getFACCRC(){return registers[REGISTER_FACCRC];}
	public void setFACCRC(int x){registers[REGISTER_FACCRC]=x;}
	

	
	
	public boolean isGraphing() {
		return graphing;
	}

	public void setGraphing(boolean graphing) {
		this.graphing = graphing;
	}

	public boolean isPinging() {
		return pinging;
	}

	/**
	 * Switching pinging on or off changes the LED pattern at once through the status rebuild.
	 */
	public void setPinging(boolean pinging) {
		this.pinging = pinging;
		setAllStatusValues(); // include our ping bits in our loop
	}

	
	public boolean isPending() {
		return pending;
	}

	/**
	 * Unlike setPinging, this does not rebuild the status.
	 */
	public void setPending(boolean pending) {
		this.pending = pending;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans are written as 1 or 0. LEDmode, avgMS and the status fields are not written.
	 */
	@Override
	public void writeToParcel(Parcel pc, int flags) {
		//remember, write and read values must be in the same order!
		pc.writeIntArray(registers);
		if(graphing){pc.writeInt(1);}else{pc.writeInt(0);}
		if(pinging){pc.writeInt(1);}else{pc.writeInt(0);}
		if(pending){pc.writeInt(1);}else{pc.writeInt(0);}
	}
	
	public String getBigS49LEDimage() {
		return bitData0.nextLEDImage();
	}
	
	public String getSmallS49LEDimage() {
		return bitData0_small.nextLEDImage();
	}

	/**
	 * Android looks up this static field by the name CREATOR to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator<S49device> CREATOR = new Parcelable.Creator<S49device>() {
		 public S49device createFromParcel(Parcel pc) {return new S49device(pc);}
		 public S49device[] newArray(int size) { return new S49device[size];}
	};
	
	/**
	 * Rebuilds the status text, type, priorities and LED data. The inputs are only ERR1, ERR2, CDS
	 * and the pinging flag. It must run after any of these change.
	 */
	private void setAllStatusValues() {
		List<BitData> errors = ErrorBits.getHighestSeverityErrorData(registers[REGISTER_ERR1], registers[REGISTER_ERR2], registers[REGISTER_CDS]);
		List<BitData> alerts = ErrorBits.getHighestSeverityAlertData(registers[REGISTER_ERR1], registers[REGISTER_ERR2], registers[REGISTER_CDS]);
		// Errors are listed before alerts, so the first entry, which drives the LED image and the
		// priorities, is an error whenever any error is active. The list returned by ErrorBits
		// must be mutable for this addAll.
		errors.addAll(alerts);
		statusText = ""; // default - in range
		
		if (errors.size() > 0) {
			// Only the first entry decides the LED image, the priority and statusType. Every entry
			// still goes into statusText.
			bitData0 = errors.get(0); 
			if (bitData0.isAlert()) {
				alertPriority = bitData0.getSeverity(); 
				errorPriority = 0; 
			}
			else {
				errorPriority = bitData0.getSeverity(); 
				alertPriority = 0;
			}			
			// A non-alert entry is reported as BootFault or Fatal when flagged that way, and as
			// Locked otherwise.
			statusType = bitData0.isAlert() ? "Alert" : (bitData0.isBootfault() ? "BootFault" : (bitData0.isFatal() ? "Fatal" : "Locked"));
			for (BitData bd : errors) {
				// Each description is followed by one space, so a non-empty statusText ends with a
				// trailing space.
				statusText += bd.getDescription() + " ";
			}
		}
		else {
			bitData0 = ErrorBits.getInRangeBitData(); 
			alertPriority = 0; 
			errorPriority = 0; 
			statusText = status_text_inRange;
			statusType = status_type_inRange;
		}
		// Pinging replaces only the LED pattern. statusText, statusType and the priorities still
		// reflect the error registers.
		if (pinging) {
			bitData0 = ErrorBits.getPingBitData(); // recreate to ensure we are on first pattern
		} 
		// The small view gets its own copy, so the two views do not share one BitData object.
		bitData0_small = bitData0.clone();
	}
	
	/**
	 * setAllStatusValues sets at most one of alertPriority and errorPriority to nonzero, so
	 * isAlert and isError are never both true.
	 */
	public boolean isAlert()
	{
		return alertPriority != 0;
	}
	public boolean isError()
	{
		return errorPriority != 0;
	}
	public String getStatusText() {
		return statusText;
	}

	public int getAlertPriority() {
		return alertPriority;
	}

	public int getErrorPriority() {
		return errorPriority;
	}
	
	public String getStatusType() {
		return statusType;
	}

	/**
	 * Lists every active bit, not just the highest severity ones, each wrapped in <b> tags. With
	 * nothing active it returns an empty string.
	 */
	public String getNodeErrorMarquee() {
		List<BitData> actives = ErrorBits.getAllActiveData(registers[REGISTER_ERR1], registers[REGISTER_ERR2], registers[REGISTER_CDS]);
		StringBuffer buf = new StringBuffer();
		for (BitData bd : actives) {
			buf.append("<b>");
			buf.append(bd.getDescription());
			buf.append("</b> ");
		}
		return buf.toString();
	}
	

	public void setAverageResponseMillis(long avgMS) {
		this.avgMS = avgMS;
	}
	
	public long getAverageResponseMillis() {
		return avgMS;
	}
};
