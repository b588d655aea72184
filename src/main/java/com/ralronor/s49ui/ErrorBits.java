/*
 * Maps the bits of a device's status registers to BitData records and picks which active records
 * to show. Each record carries a description, a severity, alert/lock/fatal/bootfault flags and a
 * pair of LED states. Three 16-entry static tables, filled once by the static block at the end,
 * are indexed by bit number for the ERR1, ERR2 and CDS registers, while a CUS register value maps
 * to one of three fixed records. Callers pass raw register values to getAllActiveData or
 * getHighestSeverityData, which run collectErrorData over each register in turn into one shared
 * result list. A chosen record then yields a drawable name through nextLEDImage, whose blink cycle
 * depends on the previous call on that same instance, or through getDiagnosticDrawable.
 */
package com.ralronor.s49ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ErrorBits {

	private ErrorBits() {
		// This class should not be instantiated
	}
	
	/**
	 * Register numbers stored in BitData; toString names only 62 and 63 and labels every other
	 * value, including 60, as CDS.
	 */
	public static final int REGISTER_CUS = 60;
	public static final int REGISTER_CDS = 61;
	public static final int REGISTER_ERR1 = 62;
	public static final int REGISTER_ERR2 = 63;
	
	/**
	 * The blink and ping values are not single images: they make nextLEDImage alternate or cycle
	 * between images on successive calls.
	 */
	public static enum LEDStatus { off, red, green, blue, yellow,
		red_blink, red_blue_blink, violet_blink, ping, blue_blink };
	
	// LEDStatus image mapping list
	//  @drawable/s49_l<status led color>_r<diag led color>
	
	public static final int ERROR_TYPE_LOCK  =  2;  // bit 1
	/**
	 * These masks are passed as the type argument of collectErrorData, where each set bit admits
	 * entries having the matching flag; bits may be combined, as in the masks below.
	 */
	public static final int ERROR_TYPE_ALERT =  1;  // bit 0
	/**
	 * Selects lock, fatal and bootfault entries; because it shares bits 1 and 2 with
	 * ERROR_TYPE_CDS, it also admits every CDS entry in collectErrorData.
	 */
	public static final int ERROR_TYPE_ERRORS = (1<<1) | (1<<2) | (1<<3);
		// lock, fatal and bootfault bits
	public static final int ERROR_TYPE_CDS = (1<<1) | (1<<2) | (1<<4);
	public static final int ERROR_TYPE_FATAL = (1<<2);
		// bit 2
	public static final int ERROR_TYPE_ALL = (1<<0) | (1<<1) | (1<<2) | (1<<3) | (1<<4);
		// bits 0 through 4
	public static final int ERROR_TYPE_BOOTFAULT = (1<<3);
		// Error bit designating a boot fault
	
	public static class BitData {
		/**
		 * Last image returned by nextLEDImage on this instance; it starts empty, so the first call
		 * on a blinking status returns the first image of its cycle.
		 */
		private transient String prevImage = "";
		private transient int LEDOnCount = 0;
		/**
		 * Holds a REGISTER_ constant that toString and collectErrorData compare against.
		 */
		private int register;
		private int bit;
		private String description;
		/**
		 * Higher means more severe; getHighestSeverityData keeps only the entries at the maximum
		 * found. Entries built with the shorter constructors keep the default 0.
		 */
		private int severity;
		private boolean alert;
		private boolean lock;
		private boolean fatal;
		private boolean bootfault;
		private LEDStatus statusLED;  // LED on left of image
		private LEDStatus diagLED;    // LED on right of image
		
		/**
		 * Blank record with bit and severity 0, no flags, an empty description and both LEDs off;
		 * used as the fallback when no error or alert is active.
		 */
		public BitData(int reg) {
			register = reg;
			description = "";
			statusLED = LEDStatus.off;
			diagLED = LEDStatus.off;
		}
		
		public BitData(int reg, int b, String desc, int sev, boolean al, boolean lk,
				boolean ftl, boolean boot, LEDStatus lsled, LEDStatus ldled)
		{
			register = reg;
			bit = b;
			description = desc;
			severity = sev;
			alert = al;
			lock= lk;
			fatal = ftl;
			bootfault = boot;
			statusLED = lsled;
			diagLED = ldled;
		}
		
		/**
		 * Severity stays 0 and every flag false, so collectErrorData picks such entries only
		 * through its register check against ERROR_TYPE_CDS; both LEDs get the same state.
		 */
		public BitData(int reg, int b, String desc, LEDStatus led) {
			// use only for REGISTER_CDS
			register = reg;
			bit = b;
			description = desc;
			statusLED = led;
			diagLED = led;
		}
		
		public BitData(int reg, int b, String desc) {
			this(reg, b, desc, LEDStatus.off);
		}
		
		/**
		 * Copies every field taken by the full constructor but not prevImage, so the copy's blink
		 * cycle starts over.
		 */
		@Override
		public BitData clone() {
			return new BitData(register, bit, description, severity, alert, lock, fatal, 
					bootfault, statusLED, diagLED);
		}
		
		/**
		 * Equality rests on the description alone, so entries from different registers with the
		 * same text, such as HTA active in ERR1 and CDS, compare equal; collectErrorData relies on
		 * this through result.contains to keep only one.
		 */
		@Override
		public boolean equals(Object other) {
			boolean b = false;
			if (other instanceof BitData)
				b = ((BitData)other).description.equals(this.description);
			return b;
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			String regname;
			// Any register other than 62 or 63 prints as CDS, padded with a space to the width of
			// ERR1. Example: ERR1:3:9 alert:false lock:false fatal:true bootfault:false
			// statusLED:red diagLED:red, then an indented line (TC1 malfunction).
			if (register == REGISTER_ERR1)
				regname = "ERR1";
			else if (register == REGISTER_ERR2)
				regname = "ERR2";
			else
				regname = " CDS";
			buf.append(regname);
			buf.append(":");
			buf.append(bit);
			buf.append(":");
			buf.append(severity);
			buf.append(" alert:");
			buf.append(alert);
			buf.append(" lock:");
			buf.append(lock);
			buf.append(" fatal:");
			buf.append(fatal);
			buf.append(" bootfault:");
			buf.append(bootfault);
			buf.append(" statusLED:");
			buf.append(statusLED);
			buf.append(" diagLED:");
			buf.append(diagLED);
			buf.append("\n  (");
			buf.append(description);
			buf.append(")");
			return buf.toString();
		}
		
		public int getRegister() {
			return register;
		}
		
		public int getBit() {
			return bit;
		}
		
		public String getDescription() {
			return description;
		}
		
		public int getSeverity(){
			return severity;
		}
		
		public void setSeverity(int newSeverity) {
			severity = newSeverity;
		}
		
		public boolean isAlert() {
			return alert;
		}
		
		public boolean isLock() {
			return lock;
		}
		
		public boolean isFatal() {
			return fatal;
		}
		
		public boolean isBootfault() {
			return bootfault;
		}
		
		public LEDStatus getStatusLED() {
			return statusLED;
		}
		
		public LEDStatus getDiagLED() {
			return diagLED;
		}
		
		/**
		 * Steady LED pairs map to one fixed image, while blinking pairs alternate based on
		 * prevImage; red_blink with diag off gives s49_lred_roff, then s49, then s49_lred_roff
		 * again. Any pair not listed, such as off/off or green/red, yields the plain s49 image.
		 */
		public String nextLEDImage() {
			String resultImage = "@drawable/s49";
			LEDStatus status = getStatusLED();
			LEDStatus diag = getDiagLED();
			if (status == LEDStatus.red && diag == LEDStatus.off)
				resultImage = "@drawable/s49_lred_roff";
			else if (status == LEDStatus.red && diag == LEDStatus.red)
				resultImage = "@drawable/s49_lred_rred";
			else if (status == LEDStatus.green && diag == LEDStatus.off)
				resultImage = "@drawable/s49_lgrn_roff";
			else if (status == LEDStatus.green && diag == LEDStatus.green)
				resultImage = "@drawable/s49_lgrn_rgrn";
			else if (status == LEDStatus.blue && diag == LEDStatus.off)
				resultImage = "@drawable/s49_lblu_roff";
			else if (status == LEDStatus.yellow && diag == LEDStatus.yellow)
				resultImage = "@drawable/s49_lyel_ryel";
			else if (status == LEDStatus.red_blink && diag == LEDStatus.off) {
				// The dark phase is chosen only when the previous call on this instance showed the
				// lit image; any other previous value, including the initial empty one, shows the
				// lit image.
				if (prevImage.equals("@drawable/s49_lred_roff"))
					resultImage = "@drawable/s49";
				else
					resultImage = "@drawable/s49_lred_roff";
			} else if (status == LEDStatus.red_blue_blink && diag == LEDStatus.yellow) {
				// Red and blue alternate on the left while the right keeps the diag colour.
				if (prevImage.equals("@drawable/s49_lred_ryel"))
					resultImage = "@drawable/s49_lblu_ryel";
				else
					resultImage = "@drawable/s49_lred_ryel";
			} else if (status == LEDStatus.red_blue_blink && diag == LEDStatus.red) {
				if (prevImage.equals("@drawable/s49_lred_rred"))
					resultImage = "@drawable/s49_lblu_rred";
				else
					resultImage = "@drawable/s49_lred_rred";
			} else if (status == LEDStatus.red_blue_blink && diag == LEDStatus.off) {
				if (prevImage.equals("@drawable/s49_lred_roff"))
					resultImage = "@drawable/s49_lblu_roff";
				else
					resultImage = "@drawable/s49_lred_roff";
			} else if (status == LEDStatus.violet_blink &&
					diag == LEDStatus.violet_blink) {
				if (prevImage.equals("@drawable/s49_lvio_rvio"))
					resultImage = "@drawable/s49";
				else
					resultImage = "@drawable/s49_lvio_rvio";
			} else if (status == LEDStatus.ping) {
				// Ping ignores the diag LED and cycles red, green, blue; any other previous image,
				// including the initial empty one, restarts at red.
				if (prevImage.equals("@drawable/s49_lblu_rblu"))
					resultImage = "@drawable/s49_lred_rred";
				else if (prevImage.equals("@drawable/s49_lred_rred"))
					resultImage = "@drawable/s49_lgrn_rgrn";
				else if (prevImage.equals("@drawable/s49_lgrn_rgrn"))
					resultImage = "@drawable/s49_lblu_rblu";
				else
					resultImage = "@drawable/s49_lred_rred";
			} else if (status == LEDStatus.blue_blink && diag == LEDStatus.off) {
				if (prevImage.equals("@drawable/s49_lblu_roff"))
					resultImage = "@drawable/s49";
				else
					resultImage = "@drawable/s49_lblu_roff";
			}
			// Saving the result drives the next call's phase, so every caller that holds the same
			// instance, such as the shared ping record, advances one common cycle.
			prevImage = resultImage;
			
			return resultImage;
		}

		/**
		 * Return the name of the drawable depending on the LED status levels.
		 */
		
		public String getDiagnosticDrawable(String defaultDrawable, boolean useHighLowTAInfo) {
			LEDStatus status = getStatusLED();
			LEDStatus diag = getDiagLED();
			String drawable = defaultDrawable;
			// Checks run in priority order: a red or yellow diag LED wins over the status LED, so
			// the watchdog entry (green/red) gives the red rectangle. Status red or blue counts
			// only when useHighLowTAInfo is set, and anything else returns defaultDrawable
			// unchanged.
			if (diag == LEDStatus.red)
				drawable = "roundedge_rectangle_red";
			else if (diag == LEDStatus.yellow)
				drawable = "roundedge_rectangle_yellow";
			else if (status == LEDStatus.green)
				drawable = "roundedge_rectangle_green";
			else if (status == LEDStatus.red && useHighLowTAInfo)
				drawable = "roundedge_rectangle_red";
			else if (status == LEDStatus.blue && useHighLowTAInfo)
				drawable = "roundedge_rectangle_blue";

			return drawable;
		}
	}
	
	/**
	 * Lookup table indexed by bit number: collectErrorData calls get(i) for bits 0 to 15, so each
	 * list must hold 16 entries in bit order, as the static block adds them.
	 */
	private static final List<BitData> ERR1 =
		new ArrayList<BitData>(16);
	
	private static final List<BitData> ERR2 =
		new ArrayList<BitData>(16);
	
	private static final List<BitData> CDS =
		new ArrayList<BitData>(16);
	
	/**
	 * Both LEDs are ping, so nextLEDImage cycles red, green and blue images on this shared record.
	 */
	private static final BitData pingBitData =
		new BitData(REGISTER_ERR1, 0, "PING", 0, false, false, false, false, LEDStatus.ping, LEDStatus.ping);
	private static final BitData inRangeBitData =
		new BitData(REGISTER_ERR1, 0, "In Range", 0, false, false, false, false, LEDStatus.green, LEDStatus.green);
	/**
	 * Fixed records for a CUS register value, chosen by getCUSBitData.
	 */
	private static final BitData CUSNormal =
		new BitData(REGISTER_CUS, 0, "Normal", 0, false, false, false, false, LEDStatus.green, LEDStatus.green);
	private static final BitData CUSError =
		new BitData(REGISTER_CUS, 1, "Error", 2, false, false, true, false, LEDStatus.red, LEDStatus.red);
	private static final BitData CUSFirmware =
		new BitData(REGISTER_CUS, 2, "Firmware", 1, false, false, false, false, LEDStatus.yellow, LEDStatus.yellow);
	
	/**
	 * Returns the live table, not a copy; changes made through it alter every later lookup.
	 */
	public static List<BitData> getERR1() {
		return ERR1;
	}
	
	public static List<BitData> getERR2() {
		return ERR2;
	}
	
	public static List<BitData> getCDS() {
		return CDS;
	}
	
	public static BitData getInRangeBitData() {
		return inRangeBitData;
	}
	
	public static BitData getPingBitData() {
		return pingBitData;
	}
	
	/**
	 * With ERROR_TYPE_ALL and minimum 0, every set bit is kept whose entry has any flag or comes
	 * from CDS, so only flagless ERR entries (ERR1 bit 14; ERR2 bits 6, 8, 13, 14) are left out.
	 * Order is ERR1, ERR2, then CDS, each by ascending bit, without repeated descriptions.
	 */
	public static List<BitData> getAllActiveData(int registerERR1, int registerERR2, int registerCDS)
	{
		List<BitData> result = new ArrayList<BitData>(16);
		collectErrorData(ERR1, registerERR1, ERROR_TYPE_ALL, 0, result);
		collectErrorData(ERR2, registerERR2, ERROR_TYPE_ALL, 0, result);
		collectErrorData(CDS, registerCDS, ERROR_TYPE_ALL, 0, result);
		return result;
	}
	
	/**
	 * Values 1, 3 and 5 give the error record, 4 the firmware record, and any other value,
	 * including 0, 2 and negatives, the normal record; the same static instance is returned each
	 * time.
	 */
	public static BitData getCUSBitData(int cusValue) {
		BitData bd = CUSNormal;
		if (cusValue == 1 || cusValue == 3 || cusValue == 5)
			bd = CUSError;
		else if (cusValue == 4)
			bd = CUSFirmware;
		return bd;
	}
	
	/**
	 * Errors are lock, fatal or bootfault entries with severity at least 1; CDS entries pass the
	 * mask but have severity 0 and so never survive.
	 */
	public static List<BitData> getHighestSeverityErrorData(
			int registerERR1, int registerERR2, int registerCDS)
	{
		return getHighestSeverityData(
				registerERR1, registerERR2, registerCDS, ERROR_TYPE_ERRORS, 1);
	}
	
	/**
	 * Alert entries of any severity; ERROR_TYPE_ALERT shares no bit with ERROR_TYPE_CDS, so no CDS
	 * entry is returned.
	 */
	public static List<BitData> getHighestSeverityAlertData(
			int registerERR1, int registerERR2, int registerCDS)
	{
		return getHighestSeverityData(
				registerERR1, registerERR2, registerCDS, ERROR_TYPE_ALERT, 0);
	}
	
	public static List<BitData> getHighestSeverityData(
			int registerERR1, int registerERR2, int registerCDS, int badge, int minSeverity)
	{
		List<BitData> result = new ArrayList<BitData>(16);
		// Each register's maximum raises the floor for the next, so later registers add only
		// entries at or above the running maximum, while earlier ones may add lower entries that
		// the loop below removes. Example for errors: ERR1 = 0x0008 adds TC1 malfunction (9) and
		// max1 becomes 9; ERR2 = 0x0001 skips Over current since 6 < 9; max3 stays 9.
		int max1 = Math.max(minSeverity, collectErrorData(ERR1, registerERR1, badge, minSeverity, result));
		int max2 = Math.max(max1, collectErrorData(ERR2, registerERR2, badge, max1, result));
		int max3 = Math.max(max2, collectErrorData(CDS, registerCDS, badge, max2, result));
		// Dropping entries below the overall maximum leaves only the ties at the top severity, in
		// collection order; for alerts with ERR1 = 0x0180, HTA active (2) stays and LTA active (1)
		// is removed. An empty list means nothing active reached minSeverity.
		Iterator<BitData> iter = result.iterator();
		while (iter.hasNext()) {
			BitData bd = iter.next();
			if (bd.getSeverity() < max3)
				iter.remove();
		}
		return result;
	}
	
	/**
	 * Collect the data for the errors and CDS that have the given type (alert, lock, fatal, or bootfault),
	 * have a severity level at or above the minimum given, and are active in the given register value.  Returns
	 * the highest severity level found in that register.
	 * @param source The data to be searched
	 * @param register The register value to use
	 * @param type The type of bit data to return
	 * @param minSeverity The minimum (inclusive) severity level to return
	 * @param result The list to put the return data into
	 * @return The highest severity level found in the given register value.
	 */
	public static int collectErrorData(List<BitData> source, int register, int type, int minSeverity, List<BitData> result) {
		// Gather the data for this register
		List<BitData> tmp = new ArrayList<BitData>(16);
		// Only bits 0 to 15 of register are tested, and higher bits are ignored. maxSeverity
		// covers every matching entry, even those below minSeverity, and stays 0 when none match.
		int maxSeverity = 0;
		for (int i=0; i<16; i++) {
			if (((1<<i) & register) != 0) {
				BitData bd = source.get(i);
				boolean add = false;
				// A type bit shared with ERROR_TYPE_CDS admits any entry from the CDS table
				// whatever its flags; the other checks admit an entry when one of its flags
				// matches a type bit.
				if ((type & ERROR_TYPE_CDS) != 0 && bd.getRegister() == REGISTER_CDS)
					add = true;
				if ((type & ERROR_TYPE_ALERT) != 0 && bd.isAlert())
					add = true;
				if ((type & ERROR_TYPE_LOCK) != 0 && bd.isLock())
					add = true;
				if ((type & ERROR_TYPE_FATAL) != 0 && bd.isFatal())
					add = true;
				if ((type & ERROR_TYPE_BOOTFAULT) != 0 && bd.isBootfault())
					add = true;
				if (add) {
					tmp.add(bd);
					maxSeverity = Math.max(maxSeverity, bd.getSeverity());
				}
			}
		}
		// Store the entries at or above the minimum severity level
		// into the result list
		for (BitData bd : tmp) {
			// contains uses BitData.equals, so an entry whose description is already in result,
			// perhaps from an earlier register, is not added twice.
			if (bd.getSeverity() >= minSeverity && !result.contains(bd))
				result.add(bd);
		}
		return maxSeverity;
	}
	
	/**
	 * Passes 0 for the CDS register, so only ERR1 and ERR2 bits count; returns the first
	 * top-severity error, or a blank record with LEDs off when none is active.
	 */
	public BitData getHighestSeverityError(int registerErr1, int registerErr2) {
		List<BitData> errors = getHighestSeverityErrorData(registerErr1, registerErr2, 0);
		BitData first;
		if (errors.size() > 0)
			first = errors.get(0);
		else
			first = new BitData(registerErr1);
		return first;
	}
	
	/**
	 * Same as above for alerts: first top-severity alert from ERR1 and ERR2, else a blank record.
	 */
	public BitData getHighestSeverityAlert(int registerErr1, int registerErr2) {
		List<BitData> errors = getHighestSeverityAlertData(registerErr1, registerErr2, 0);
		BitData first;
		if (errors.size() > 0)
			first = errors.get(0);
		else
			first = new BitData(registerErr1);
		return first;
	}
	
	// Set up the bit tables once
	static {
		// List position must equal the bit number because collectErrorData indexes by bit; fatal
		// hardware faults sit at severity 8 or 9 and boot faults at 10, above every lock or alert
		// entry.
		ERR1.add(new BitData(REGISTER_ERR1, 0, "At-temperature active", 0, true,
				false, false, false, LEDStatus.green, LEDStatus.off));
		ERR1.add(new BitData(REGISTER_ERR1, 1, "SLA1 event", 3, false, true, false, false,
				LEDStatus.red_blink, LEDStatus.off));  // RedBR/--
		ERR1.add(new BitData(REGISTER_ERR1, 2, "SLA2 event", 3, false, true, false, false,
				LEDStatus.red_blink, LEDStatus.off));  // RedBR/--
		ERR1.add(new BitData(REGISTER_ERR1, 3, "TC1 malfunction", 9, false,
				false, true, false, LEDStatus.red, LEDStatus.red));   // RedR/RedR
		ERR1.add(new BitData(REGISTER_ERR1, 4, "TC2 malfunction", 9, false,
				false, true, false, LEDStatus.red, LEDStatus.red));  // RedR/RedR
		ERR1.add(new BitData(REGISTER_ERR1, 5, "SLA event", 3, false, true, false, false,
				LEDStatus.red_blink, LEDStatus.off));  // RedBR/--
		ERR1.add(new BitData(REGISTER_ERR1, 6, "HW-FW mismatch", 9, false,
				false, true, false, LEDStatus.red, LEDStatus.red));   // RedR/RedR
		ERR1.add(new BitData(REGISTER_ERR1, 7, "HTA active", 2, true, false, false, false,
				LEDStatus.red, LEDStatus.off));   // RedR/--
		ERR1.add(new BitData(REGISTER_ERR1, 8, "LTA active", 1, true, false, false, false,
				LEDStatus.blue, LEDStatus.off));  // BlueB/--
		ERR1.add(new BitData(REGISTER_ERR1, 9, "TDELTA comparison error", 5, false, 
				true, false, false, LEDStatus.red_blue_blink, LEDStatus.yellow));  // RR+BB/YelY
		ERR1.add(new BitData(REGISTER_ERR1, 10, "CJDELTA comparison error", 5, false,
				true, false, false, LEDStatus.red_blue_blink, LEDStatus.yellow));   // RR+BB/YelY
		ERR1.add(new BitData(REGISTER_ERR1, 11, "MAINSV heater mismatch error", 8, false,  // YBoot
				false, true, false, LEDStatus.yellow, LEDStatus.yellow));
		ERR1.add(new BitData(REGISTER_ERR1, 12, "Heater missing error", 8, false,  // YBoot
				false, true, false, LEDStatus.yellow, LEDStatus.yellow));
		ERR1.add(new BitData(REGISTER_ERR1, 13, "Application load error", 10, false,  // VioletBV
				false, false, true, LEDStatus.violet_blink, LEDStatus.violet_blink));
		// Placeholder keeps the next entry at index 15; with no flags it is never collected.
		ERR1.add(new BitData(REGISTER_ERR1, 14, "", 0, false, false, false, false, LEDStatus.off, LEDStatus.off));
		ERR1.add(new BitData(REGISTER_ERR1, 15, "Missing application image", 10, false,  // VioletBV
				false, false, true, LEDStatus.violet_blink, LEDStatus.violet_blink));
		
		// register 63, 16 bits
		
		ERR2.add(new BitData(REGISTER_ERR2, 0, "Over current event", 6, false, 
				true, false, false, LEDStatus.red_blue_blink, LEDStatus.red)); // RR+BB/Red
		ERR2.add(new BitData(REGISTER_ERR2, 1, "EEPROM I/O error", 9, false,
				false, true, false, LEDStatus.red, LEDStatus.red)); // RedR/RedR
		ERR2.add(new BitData(REGISTER_ERR2, 2, "EEPROM checksum error", 0, true,
				false, false, false, LEDStatus.green, LEDStatus.off)); // GrnG/OffO
		ERR2.add(new BitData(REGISTER_ERR2, 3, "Previous watchdog reset", 0, true,
				false, false, false, LEDStatus.green, LEDStatus.red)); // GrnG/RedR
		ERR2.add(new BitData(REGISTER_ERR2, 4, "Under current event", 6, false,
				true, false, false, LEDStatus.red_blue_blink, LEDStatus.red)); // RR+BB/RedR
		ERR2.add(new BitData(REGISTER_ERR2, 5, "LTT event", 7, false, true, false, false,
				LEDStatus.blue_blink, LEDStatus.off)); // BBlueB/--
		ERR2.add(new BitData(REGISTER_ERR2, 6, "", 0, false, false, false, false, LEDStatus.off, LEDStatus.off)); 
		ERR2.add(new BitData(REGISTER_ERR2, 7, "Ambient temperature alert", 4, false, true, false, false,
				LEDStatus.red_blue_blink, LEDStatus.off));
		ERR2.add(new BitData(REGISTER_ERR2, 8, "", 0, false, false, false, false, LEDStatus.off, LEDStatus.off)); 
		ERR2.add(new BitData(REGISTER_ERR2, 9, "5V rail fault", 0, true, false, false, false,
				LEDStatus.green, LEDStatus.off));
		ERR2.add(new BitData(REGISTER_ERR2, 10, "ADC error", 9, false, false, true, false, 
				LEDStatus.red, LEDStatus.red)); // RedR/RedR
		ERR2.add(new BitData(REGISTER_ERR2, 11, "Relay failed in closed state", 9, false, 
				false, true, false, LEDStatus.red, LEDStatus.red)); // RedR/RedR
		ERR2.add(new BitData(REGISTER_ERR2, 12, "Relay failed in open state", 9, false,
				false, true, false, LEDStatus.red, LEDStatus.red)); // RedR/RedR
		ERR2.add(new BitData(REGISTER_ERR2, 13, "", 0, false, false, false, false, LEDStatus.off, LEDStatus.off)); 
		ERR2.add(new BitData(REGISTER_ERR2, 14, "", 0, false, false, false, false, LEDStatus.off, LEDStatus.off)); 
		ERR2.add(new BitData(REGISTER_ERR2, 15, "Ambient temperature warning", 0, true, false, false, false,
				LEDStatus.green, LEDStatus.off));
						
		// register 61, the CDS bits
		
		CDS.add(new BitData(REGISTER_CDS, 0, "SLA active"));
		CDS.add(new BitData(REGISTER_CDS, 1, "LTA active", LEDStatus.blue));   // BlueBL/BlueBL
		CDS.add(new BitData(REGISTER_CDS, 2, "HTA active", LEDStatus.red));    // RedBL/RedBL
		CDS.add(new BitData(REGISTER_CDS, 3, "ADC error", LEDStatus.red));     // RedBL/ADC Err
		CDS.add(new BitData(REGISTER_CDS, 4, "LTT active"));
		CDS.add(new BitData(REGISTER_CDS, 5, "Under current", LEDStatus.red)); // RedBL/RedBL
		CDS.add(new BitData(REGISTER_CDS, 6, "Over current", LEDStatus.red)); // RedBL/RedBL
		CDS.add(new BitData(REGISTER_CDS, 7, "TC1 malfunction", LEDStatus.red));  // RedBL/TC1 Break
		CDS.add(new BitData(REGISTER_CDS, 8, "TC2 malfunction", LEDStatus.red));   // RedBL/TC2 Break
		// Relay states have no LED colour, so both LEDs stay off.
		CDS.add(new BitData(REGISTER_CDS, 9, "Safety relay state (1 closed)"));
		CDS.add(new BitData(REGISTER_CDS, 10, "Control relay state (1 closed)"));
		CDS.add(new BitData(REGISTER_CDS, 11, ""));
		CDS.add(new BitData(REGISTER_CDS, 12, ""));
		CDS.add(new BitData(REGISTER_CDS, 13, "Ambient temperature warning", LEDStatus.yellow));
		CDS.add(new BitData(REGISTER_CDS, 14, "Ambient temperature alert", LEDStatus.red));
		CDS.add(new BitData(REGISTER_CDS, 15, ""));

	}
}
