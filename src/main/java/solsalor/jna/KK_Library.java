package solsalor.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.nio.charset.StandardCharsets;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * KK Library class to communicate with the devices through the native kk library.<br/><br/>
 *
 * Usage:<br/><br/>
 * KK_Library kk = new KK_Library();<br/>
 * String[] devices = kk.enumerateDevices(ENUM_FLAG_USB).lines;<br/>
 * int source = kk.createMultiSource();<br/>
 * KK_Result r = kk.openConnection(source, devices[0]);<br/>
 * if (r.resultCode == ErrorCode.KK_No_Err) { // device connected<br/>
 *     r = kk.getReport(source);<br/>
 *     if (r.resultCode == ErrorCode.KK_No_Err) { // report received<br/>
 *         // use r.data for received data<br/>
 *     }<br/>
 *     kk.closeConnection(source);<br/>
 * }
 *
 */
public final class KK_Library {
    /** Last modification of this library class */
    public static final String VERSION = "1.8 2022-10-09";

    /** kk_library_64 or libkk_library_64.so or kk_fx80e or libkk_fx80e.so depending on OS and architecture */
    public static String LIB_NAME = getLibName();

    /** Version of underlying library (use .getDLLVersion() if needed) */
    public String dllVersion;

    /** Date of underlying library (use .getDLLVersion() if needed) */
    public String dllDate;

    /** Initial part of various error messages */
    private static final String ERR_SOURCE_NOT_FOUND = "Source-ID ";

    /** Return values from library methods */
    private static final int CKK_DLL_Error = 0x00;
    private static final int CKK_DLL_NoError = 0x01;
    private static final int CKK_DLL_WriteError = 0x03;
    private static final int CKK_DLL_ServerDownError = 0x04;
    private static final int CKK_DLL_BufferTooSmall = 0x06;
    private static final int CKK_DLL_DeviceNotConnected = 0x07;
    private static final int CKK_DLL_BufferOverflow = 0x08;
    private static final int CKK_DLL_HardwareFault = 0x09;
    private static final int CKK_DLL_SourceNotFound = 0x0A;
    private static final int CKK_DLL_CmdIgnored = 0x0B;
    private static final int CKK_DLL_NotSupported = 0x0C;
    private static final int CKK_DLL_Reconnected = 0x0D;

    /** Buffer used for transferring data between Java and native c code */
    private byte[] buffer = new byte[1024];

    /** Specifies the devices to enumerate for enumerateDevices method */
    public static final byte ENUM_FLAG_SERIAL_PORTS = 0x01;
    public static final byte ENUM_FLAG_USB = 0x02;
    public static final byte ENUM_FLAG_LOCAL_DEVICES = 0x03;
    public static final byte ENUM_FLAG_PCAN = 0x04;

    /** Buffer containing FHR settings */
    public FHR_Settings fhrData;

    /** Locale that corresponds to selected decimal separator */
    private Locale kkLocale = Locale.getDefault();

    /** Possible TCP log types used with tcpReportLog */
    public enum TcpLogType {PhaseData, FreqData, PhaseDiffData, NSZData, NSZDiffData, PhasePredecessorData, UserData1, UserData2}

    /** TCP log parameter modes */
    public static final String LOG_MODE_PHASE = "PHASELOG";
    public static final String LOG_MODE_FREQ = "FREQLOG";
    public static final String LOG_MODE_PHASEDIFF = "PHASEDIFFLOG";
    public static final String LOG_MODE_NSZ = "NSZLOG";
    public static final String LOG_MODE_NSZDIFF = "NSZDIFFLOG";
    public static final String LOG_MODE_PHASEPREDECESSOR = "PHASEPREDECESSORLOG";
    public static final String LOG_MODE_USER1 = "USER1LOG";
    public static final String LOG_MODE_USER2 = "USER2LOG";

    /** Modes for limiting log file length */
    public enum DebugLogType {
    	logUnlimited,
    	logOverwrite,
    	logCreateNew }

    /** Possible error codes used in result object of library access */
    public enum ErrorCode {
    	KK_No_Err
    	, KK_Err
    	, KK_Err_Enum_Serial
    	, KK_Err_Enum_USB
    	, KK_Err_Enum_Serial_USB
    	, KK_Err_Enum_PCAN
    	, KK_Err_BufferTooSmall
    	, KK_Err_BufferOverflow
    	, KK_Err_Write
    	, KK_Err_ServerDown
    	, KK_Err_DeviceNotConnected
    	, KK_HardwareFault
    	, KK_ParamError
    	, KK_CmdIgnored
    	, KK_NotSupported
    	, KK_Reconnected }

    /**
     * Data object containing the result of a library method call
     */
    public class KK_Result {
        /** Contains ErrorCode value */
        public ErrorCode resultCode;
        /** Contains KK_Lib method specific result info */
        public String data;
        /** Contains String array derived from result info data string tokenized on "," */
        public String[] lines;
        /** Contains numeric result */
        public int intValue;
    }

    /** Raw direct access instance of the native kk library */
    interface KK_Lib extends Library {
        /**
         * Loaded when the interface is first used, so a missing or wrong-architecture library only
         * fails at the first call and not when LIB_NAME is computed.
         */
        public static final KK_Lib INSTANCE = Native.loadLibrary(LIB_NAME, KK_Lib.class);

        public int CreateMultiSource();
        public int Multi_EnumerateDevices(byte[] aBuffer, byte aFlags);
        public String Multi_GetEnumerateDevicesErrorMsg();
        public int Multi_GetHostAndIPs(byte[] aHostName, byte[] aIpAddress, byte[] aBuffer);
        public String Multi_GetOutputPath(int id);
        public String Multi_SetOutputPath(int id, String path);
        public String Multi_Debug(int id, Boolean dbgOn, String dbgID);
        public int Multi_DebugFlags(int id, Boolean aReportLog, Boolean aLowLevelLog);
        public int Multi_DebugLogLimit(int id, byte aDebugLogSizeMode, int dbgLogMaxSize);
        public String Multi_DebugGetFilename(int id);
        public String Multi_GetDLLVersion();
        public int Multi_GetBufferAmount(int id);
        public int Multi_GetTransmitBufferAmount(int id);
        public byte Multi_GetUserID(int id);
        public Boolean Multi_IsFileDevice(int id);
        public Boolean Multi_IsSerialDevice(int id);
        public int Multi_GetFirmwareVersion(int id);
        public Boolean Multi_HasFRam(int id);
        public int Multi_GetDeviceStartState(int id);

        public int Multi_SetNSZCalibrationData(int id, String calibrationValues);
        public int Multi_ReadFHRData(int id);
        public int Multi_SetFHRData(int id, String fhrSettings);
        /**
         * The callback is always passed as null by openConnection.
         */
        public int Multi_OpenConnectionEx(int id, byte[] aConnectionName, Boolean aBlockingIO, Boolean aContext, Object aCallBack);
        public void Multi_CloseConnection(int id);
        public int Multi_SetDecimalSeparator(int id, byte decimalSeparator);
        public int Multi_SetNSZ(int id, int nominalSampleRate);
        public int Multi_GetReport(int id, byte[] aBuffer);
        public int Multi_SetSend7016(int id, boolean aOn);
        public int Multi_GetToolsData(int id, byte[] aBuffer);
        public int Multi_GetPendingCmdsCount(int id);
        public int Multi_SetCommandLimit(int id, int aLimit);
        public int Multi_SendCommand(int id, byte[] aBuffer, int aLength);
        public int Multi_RemoteLogin(int id, int aPassword, byte[] aBuffer);

        /**
         * The port is passed as a one-element array so the native code can write back the port it
         * actually used.
         */
        public int Multi_StartTcpServer(int id, short[] aPort);
        public int Multi_StopTcpServer(int id);
        public String Multi_GetTcpServerError(int id);
        public void Multi_TcpReportLog(int id, String aData, int aLogType);
        public int Multi_OpenTcpLog(int id, byte[] aServerData, String aParameter);
        public int Multi_OpenTcpLogTime(int id, byte[] aServerData, String aParameter, String ts);
        public int Multi_OpenTcpLogType(int id, byte[] aServerData, int aLogType, String ts);
        public void Multi_CloseTcpLog(int id);
        public int Multi_GetTcpLog(int id, byte[] aBuffer);
        public int Multi_TcpAppData(int id, byte[] aBuffer);

        public int Multi_StartSaveBinaryData(int id, String dbgID);
        public int Multi_StopSaveBinaryData(int id);
        public int Multi_StartSaveReportData(int id, String dbgID);
        public int Multi_StopSaveReportData(int id);
    }

    /**
     * Class containing data of one single FHR configuration
     */
    public class FHR_Data {
        /**
         * Kept as text, so any value, including one with a decimal comma, passes through
         * unchanged.
         */
        public String nominalFreq;
        public String loFreq;
        public boolean enabled;

        public FHR_Data() {
            clear();
        }

        /**
         * Throws when the string has fewer than three ";" parts; null or empty gives a cleared
         * entry.
         */
        public FHR_Data(String s) throws IllegalArgumentException {
            if (!this.fromString(s))
                throw new IllegalArgumentException("Not a valid FHR_Data string representation: " + s);
        }

        public void clear() {
            nominalFreq="";
            loFreq="";
            enabled=false;
        }

        @Override
        public String toString() {
            String s;
            if (enabled)
                s="1";
            else s="0";
            // Produces "nominal;lo;flag", e.g. "50;49.5;1"; empty fields give ";;0".
            return nominalFreq + ';' + loFreq + ';' + s;
        }

        public boolean fromString(String s) {
            clear();
            if (s==null || s.isEmpty())
                return true;
            // Parts after the third are ignored.
            String l[] = s.split(";");
            if (l.length<3)
                return false;
            nominalFreq = l[0];
            loFreq = l[1];
            // Only exactly "0" disables; any other third part enables.
            if (l[2].equals("0"))
                enabled = false;
            else enabled = true;
            return true;
        }
    }

    /**
     * Class containing FHR settings
     */
    public class FHR_Settings {
    	public FHR_Data[] fhrChannels;

        public FHR_Settings() {
        	// Always 24 channels, matching the 24-value limit for calibration data.
        	fhrChannels = new FHR_Data[24];
            for (int i=0; i<fhrChannels.length; i++)
            	fhrChannels[i] = new FHR_Data();
        }

        public FHR_Settings(String s) throws IllegalArgumentException {
            this();
            if (!this.fromString(s))
                throw new IllegalArgumentException("Not a valid FHR_Settings string representation: " + s);
        }

        public void clear() {
            for (int i=0; i<fhrChannels.length; i++)
                fhrChannels[i].clear();
        }

        @Override
        public String toString() {
            // Always writes all 24 entries, so cleared channels still appear as ";;0" between the
            // "/" separators.
            StringBuilder sb = new StringBuilder(fhrChannels[0].toString());
            for (int i=1; i<fhrChannels.length; i++) {
                sb.append('/');
                sb.append(fhrChannels[i].toString());
            }
            return sb.toString();
        }

        public boolean fromString(String s) {
            clear();
            boolean valid=true;
            String l[];
            if (s==null || s.isEmpty())
                return valid;
            // Entries beyond 24 are ignored and missing trailing entries stay cleared; note split
            // drops trailing empty entries.
            l = s.split("/");
            for (int i=0; i<l.length && i<fhrChannels.length; i++)
                if (!fhrChannels[i].fromString(l[i]))
                    valid=false;
            return valid;
        }
    }

    /** Constructor used to perform DLL version check and library object creation
     *
     */
    public KK_Library() throws IllegalAccessException {
    	String dllVersionDate;
    	String[] sub;
    	int major=0;
    	int minor=0;
    	int release=0;

    	// The native library is expected to report "version date", for example "19.3.1
    	// 2022-10-09"; fewer than two space-separated parts aborts construction with an Error, not
    	// an exception.
    	dllVersionDate = getDLLVersion();
    	sub = dllVersionDate.split(" ");
    	if (sub.length<2) {
    		throw new UnsupportedClassVersionError(dllVersionDate);
    	}
    	dllVersion = sub[0];
    	dllDate = sub[1];

		// Parts that are missing keep the value 0, so "20" reads as 20.0.0.
		// split takes a regular expression, so the dot has to be quoted
		sub = dllVersion.split(Pattern.quote("."));
    	// A non-numeric part stops parsing silently; parts already parsed keep their values and
    	// the rest stay 0.
    	try {
    		major = Integer.parseInt(sub[0]);
    		if (sub.length>1)
    			minor = Integer.parseInt(sub[1]);
    		if (sub.length>2)
    			release = Integer.parseInt(sub[2]);
    	} catch (Exception e) {
    	}

    	boolean versionOk = true;
    	// Only versions 19.3.1 or higher pass; the branch for major 19 compares minor and
    	// release.
    	if (major < 19) {
			versionOk = false;
    	} else if (major == 19) {
    		if (minor < 3) {
    			versionOk = false;
    		} else if (minor == 3) {
    			if (release < 1) {
    				versionOk = false;
    			}
    		}
    	}
    	if (!versionOk) {
			throw new IllegalAccessException("Access to library " + LIB_NAME + " needs version 19.3.1 or higher. Version found: " + dllVersion);
    	}


    	// Created only after the version check, so a rejected library never yields an instance
    	// with settings.
    	fhrData = new FHR_Settings();
    }

    /** Check OS and architecture to use either 32 or 64 bits KK lib
     *
     * @return 64 bits or 32 bits version of kk library depending on OS and architecture
     */
    public static String getLibName() {
    	final String LIB_NAME_32_WIN = "kk_fx80e";
    	final String LIB_NAME_64_WIN = "kk_library_64";
    	final String LIB_NAME_32_LNX = "libkk_fx80e.so";
    	final String LIB_NAME_64_LNX = "libkk_library_64.so";

    	String s = System.getProperty("os.arch");
    	// Any os.arch containing "64" counts as 64 bit, e.g. "amd64" or "aarch64"; "x86" selects
    	// the 32-bit library.
    	boolean is64 = (s.indexOf("64") > -1);

    	s = System.getProperty("os.name");
    	s = s.toLowerCase(Locale.ENGLISH);
    	// Every OS whose name does not contain "win" gets the .so names, which includes macOS.
    	boolean isWindows = (s.indexOf("win") > -1);

    	if (isWindows) {
	    	if (is64) {
	    		return LIB_NAME_64_WIN;
	    	} else {
	    		return LIB_NAME_32_WIN;
	    	}
    	} else {
	    	if (is64) {
	    		return LIB_NAME_64_LNX;
	    	} else {
	    		return LIB_NAME_32_LNX;
	    	}
    	}
    }

    /**
     * Convert data returned from kk library from buffer to String
     */
    private String bufferToString(byte[] aBuffer) {
        // Returns null both when the first byte is 0 (empty text) and when no 0 byte occurs
        // anywhere, because i then stays 0; callers must treat a null data part as "no text".
        String s = null;
        int i, j;

        // look for end of string data in buffer
        i = 0;
    	// Scans for the first 0 terminator written by the native code; only the bytes before it
    	// become the string, so stale bytes from earlier calls beyond the terminator are ignored.
    	for (j=0; j<aBuffer.length; j++)
    		if (aBuffer[j]==0) {
    			i = j;
    			break;
    		}

    	// convert raw data to java string
    	if (i>0) {
        	byte sBytes[] = new byte[i];
        	System.arraycopy(aBuffer, 0, sBytes, 0, i);
        	// Native text is read as US-ASCII, so any byte above 127 becomes the replacement
        	// character.
        	s = new String(sBytes, StandardCharsets.US_ASCII);
    	}
    	return s;
    }

    /** Get list of connected devices
     *
     * @param aFlag one of ENUM_FLAG_SERIAL_PORTS, ENUM_FLAG_USB, ENUM_FLAG_LOCAL_DEVICES or ENUM_FLAG_PCAN
     * @return list of all devices found
     */
	public KK_Result enumerateDevices(byte aFlag) {
		KK_Result result = new KK_Result();
		int test;
		switch (aFlag) {
			case ENUM_FLAG_SERIAL_PORTS :
			case ENUM_FLAG_USB :
			case ENUM_FLAG_LOCAL_DEVICES :
			case ENUM_FLAG_PCAN :
				test = KK_Lib.INSTANCE.Multi_EnumerateDevices(buffer, aFlag);
				// For enumeration 0 means success, unlike most other calls which return
				// CKK_DLL_NoError (1).
				if (test==0) {
					result.resultCode = ErrorCode.KK_No_Err;
					result.data = bufferToString(buffer);
					if (result.data != null)
						result.lines = result.data.split(",");
				} else {
					// the return value holds one error bit per device kind
					if (((test & ENUM_FLAG_SERIAL_PORTS) != 0) && ((test & ENUM_FLAG_USB) != 0))
						result.resultCode = ErrorCode.KK_Err_Enum_Serial_USB;
					else if ((test & ENUM_FLAG_SERIAL_PORTS) != 0)
						result.resultCode=ErrorCode.KK_Err_Enum_Serial;
					else if ((test & ENUM_FLAG_USB) != 0)
						result.resultCode=ErrorCode.KK_Err_Enum_USB;
					else if ((test & ENUM_FLAG_PCAN) != 0)
						result.resultCode=ErrorCode.KK_Err_Enum_PCAN;
					// When no known bit is set, resultCode stays null and only the error message
					// is filled in.
					result.data=KK_Lib.INSTANCE.Multi_GetEnumerateDevicesErrorMsg();
				}
				break;
			default:
				result.resultCode = ErrorCode.KK_ParamError;
				result.data = "Parameter enumFlags has invalid value";
		}
		return result;
	}

	/** Get users hostname and its local IP addresses to setup TCP server/logging later
	 *
	 * @param hostName empty buffer of at least 80 bytes to receive users hostname
	 * @param ipAddr empty buffer of at least 80 bytes to receive list of local IPv4 addresses (e.g. "192.168.0.41")
	 * @return ErrorCode.KK_No_Err if successful
	 */
	public KK_Result enumerateLocalIPs(byte[] hostName, byte[] ipAddr) {
		KK_Result result = new KK_Result();
		int test;

		// Both caller buffers must hold at least 80 bytes, matching the fixed 80-byte buffers of
		// the convenience variant.
		if ((hostName==null) || (hostName.length<80)) {
			result.resultCode = ErrorCode.KK_ParamError;
			result.data = "Parameter hostName has invalid value";
		} else if ((ipAddr==null) || (ipAddr.length<80)) {
			result.resultCode = ErrorCode.KK_ParamError;
			result.data = "Parameter ipAddr has invalid value";
		} else {
			// Host name and addresses are written into the caller's arrays; only error text goes
			// to the shared buffer.
			test = KK_Lib.INSTANCE.Multi_GetHostAndIPs(hostName, ipAddr, buffer);
			switch (test) {
				case CKK_DLL_NoError:
					result.resultCode = ErrorCode.KK_No_Err;
					break;
				case CKK_DLL_BufferTooSmall:
					result.resultCode = ErrorCode.KK_Err_BufferTooSmall;
					break;
				default:
					result.resultCode = ErrorCode.KK_Err;
					result.data = bufferToString(buffer);
			}
		}
		return result;
	}

	/** Convenience method to get users hostname and its local IP addresses to setup TCP server/logging later
	 *
	 * @return ErrorCode.KK_No_Err if successful, hostname in data part and IP addresses in lines part
	 */
	public KK_Result enumerateLocalIPs() {
		KK_Result result = new KK_Result();
		// The native call fills these 80-byte arrays with 0-terminated text.
		byte[] hostName = new byte[80];
		byte[] ipAddr = new byte[80];
		String s;
		int test;

		test = KK_Lib.INSTANCE.Multi_GetHostAndIPs(hostName, ipAddr, buffer);
		switch (test) {
			case CKK_DLL_NoError:
				result.resultCode = ErrorCode.KK_No_Err;
				result.data = bufferToString(hostName);
				s = bufferToString(ipAddr);
				if (s != null)
					result.lines = s.split(",");
				break;
			case CKK_DLL_BufferTooSmall:
				result.resultCode = ErrorCode.KK_Err_BufferTooSmall;
				break;
			default:
				result.resultCode = ErrorCode.KK_Err;
				result.data = bufferToString(buffer);
		}
		return result;
	}

	/** Create new source without any connection
	 *
	 * @return id of the new source
	 */
	public int createMultiSource() {
		return KK_Lib.INSTANCE.CreateMultiSource();
	}

	/** Get path for output data generated by tcpReportLog(), tcpAppData or started by startSaveBinaryData, startSaveReportData
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return error code and the output path in data part (if successful)
	 */
	public KK_Result getOutputPath(int aID) {
		KK_Result r = new KK_Result();
		r.data = KK_Lib.INSTANCE.Multi_GetOutputPath(aID);
		// The library answers with the path, or with an error message for an unknown source.
		if (r.data != null && r.data.startsWith(ERR_SOURCE_NOT_FOUND))
			r.resultCode = ErrorCode.KK_ParamError;
		else
			r.resultCode = ErrorCode.KK_No_Err;
		return r;
	}

	/** Set directory to use for output data generated by tcpReportLog(), tcpAppData or started by startSaveBinaryData, startSaveReportData
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aPath directory for output data
	 * @return error code or null in data part (if successful)
	 */
	public KK_Result setOutputPath(int aID, String aPath) {
		KK_Result r = new KK_Result();
		r.data = KK_Lib.INSTANCE.Multi_SetOutputPath(aID, aPath);
		if (r.data == null)
			r.resultCode = ErrorCode.KK_No_Err;
		else if (r.data.startsWith(ERR_SOURCE_NOT_FOUND))
			r.resultCode = ErrorCode.KK_ParamError;
		else r.resultCode = ErrorCode.KK_Err;
		return r;
	}

	/** Open or close the debug logging file
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aOn true to open a log file, false to close
	 * @param aDbg_id debug id used for the log file name
	 * @return error code or null in data part (if successful)
	 */
	public KK_Result setDebug(int aID, boolean aOn, String aDbg_id) {
		KK_Result r = new KK_Result();
		r.data = KK_Lib.INSTANCE.Multi_Debug(aID, aOn, aDbg_id);
		if (r.data == null)
			r.resultCode = ErrorCode.KK_No_Err;
		else if (r.data.startsWith(ERR_SOURCE_NOT_FOUND))
			r.resultCode = ErrorCode.KK_ParamError;
		else r.resultCode = ErrorCode.KK_Err;
		return r;
	}

	/** Change debug log behavior
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aReportLog if true log protocol data for this ID to log file
	 * @param aLowLevelLog if true log lowlevel data for this ID to log file
	 * @return error code (if successful)
	 */
	public KK_Result setDebugFlags(int aID, boolean aReportLog, boolean aLowLevelLog) {
		KK_Result r = new KK_Result();
		r.resultCode = ErrorCode.KK_No_Err;
		int test = KK_Lib.INSTANCE.Multi_DebugFlags(aID, aReportLog, aLowLevelLog);
		// Only an unknown source id is reported; every other return value counts as success.
		if (test == CKK_DLL_SourceNotFound)
			r.resultCode = ErrorCode.KK_ParamError;
		return r;
	}

	/** Change debug log size limit
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aDebugLogType set mode to limit log file, logUnlimited means unlimited
	 * @param aNewLogSize maximum log file size
	 * @return error code (if successful)
	 */
	public KK_Result setDebugLogLimit(int aID, DebugLogType aDebugLogType, int aNewLogSize) {
		KK_Result r = new KK_Result();
		r.resultCode = ErrorCode.KK_No_Err;
		byte modus;
		// Native mode numbers: 0 unlimited, 1 overwrite, 2 create new; a null type falls through
		// to 0.
		if (aDebugLogType == DebugLogType.logOverwrite)
			modus = 1;
		else if (aDebugLogType == DebugLogType.logCreateNew)
			modus = 2;
		else
			modus = 0;

		int test = KK_Lib.INSTANCE.Multi_DebugLogLimit(aID, modus, aNewLogSize);
		if (test == CKK_DLL_SourceNotFound)
			r.resultCode = ErrorCode.KK_ParamError;
		return r;
	}

	/** Get path and filename of current logging file
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return error code or null or filename in data part (if successful)
	 */
	public KK_Result getDebugFilename(int aID) {
		KK_Result r = new KK_Result();
		r.resultCode = ErrorCode.KK_No_Err;
		r.data = KK_Lib.INSTANCE.Multi_DebugGetFilename(aID);
		// The file name may be null, for example when no log file is open; that still counts as
		// success.
		if (r.data != null && r.data.startsWith(ERR_SOURCE_NOT_FOUND))
			r.resultCode = ErrorCode.KK_ParamError;
		return r;
	}

	/** Get DLL version
	 *
	 * @return Version of kk library as String
	 */
    public String getDLLVersion() {
        return KK_Lib.INSTANCE.Multi_GetDLLVersion();
    }

    /** Get number of lines in receive buffer
     *
     * @param aID source-ID as received by .createMultiSource
     * @return number of lines in kk library's receive buffer
     */
    public int getBufferAmount(int aID) {
        return KK_Lib.INSTANCE.Multi_GetBufferAmount(aID);
    }

    /** Get number of lines in transmit buffer
     *
     * @param aID source-ID as received by .createMultiSource
     * @return number of lines in kk library's transmit buffer
     */
    public int getTransmitBufferAmount(int aID) {
    	return KK_Lib.INSTANCE.Multi_GetTransmitBufferAmount(aID);
    }

    /** Get Bus ID of connected device
     *
     * @param aID source-ID as received by .createMultiSource
     * @return user id of the connected device
     */
    public byte getUserID(int aID) {
    	return KK_Lib.INSTANCE.Multi_GetUserID(aID);
    }

    /** Check wether source refers to a connection via file
     *
     * @param aID source-ID as received by .createMultiSource
     * @return TRUE in case of file connection
     */
	public Boolean isFileDevice(int aID) {
		return KK_Lib.INSTANCE.Multi_IsFileDevice(aID);
	}

    /** Check wether source refers to a connection via serial port
     *
     * @param aID source-ID as received by .createMultiSource
     * @return TRUE in case of serial connection
     */
	public Boolean isSerialDevice(int aID) {
		return KK_Lib.INSTANCE.Multi_IsSerialDevice(aID);
	}

	/** Get firmware version of connected device
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return the version number of devices firmware
	 */
	public int getFirmwareVersion(int aID) {
		return KK_Lib.INSTANCE.Multi_GetFirmwareVersion(aID);
	}

	/** Check if remote device has FRAM
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return TRUE if remote device has FRAM
	 */
	public Boolean hasFRAM(int aID) {
		return KK_Lib.INSTANCE.Multi_HasFRam(aID);
	}

	/** Get startup state of connected device
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return start state of the device
	 */
	public int getDeviceStartState(int aID) {
		return KK_Lib.INSTANCE.Multi_GetDeviceStartState(aID);
	}

	/** Set NSZ calibration values for device
	 * @param calibrationValues Array of up to 24 double values, formatted with 3 digits precision
	 */
	public KK_Result setNSZCalibrationData(int aID, double[] calibrationValues) {
		KK_Result r = new KK_Result();
		r.resultCode = ErrorCode.KK_No_Err;
		// The native side accepts at most 24 channels, one per FHR channel; an empty array is
		// rejected before building the string.
		if (calibrationValues.length > 24) {
			r.resultCode = ErrorCode.KK_ParamError;
			r.data = "Calibration values limited to 24 channels";
		} else if (calibrationValues.length == 0) {
			r.resultCode = ErrorCode.KK_ParamError;
			r.data = "Calibration values missing";
		}
		if (r.resultCode != ErrorCode.KK_No_Err)
			return r;

		StringBuilder builder = new StringBuilder();
		// Uses the locale picked by setDecimalSeparator so the numbers use the same decimal
		// separator the library expects; the default locale is used until that is called.
		Formatter formatter = new Formatter(builder, kkLocale);

		// prepare calibration data: concatenate all values to one string
		formatter.format("%.3f", calibrationValues[0]);
		for (int i=1; i < calibrationValues.length; i++) {
			formatter.format("; %.3f", calibrationValues[i]);
		}
		String s = builder.toString();
		formatter.close();

		// do the call into kk library
		int test = KK_Lib.INSTANCE.Multi_SetNSZCalibrationData(aID, s);
		if (test == CKK_DLL_NoError)
			r.resultCode = ErrorCode.KK_No_Err;
		else if (test == CKK_DLL_SourceNotFound) {
			r.resultCode = ErrorCode.KK_ParamError;
			r.data = ERR_SOURCE_NOT_FOUND + aID + " not found";
		} else if (test == CKK_DLL_NotSupported) {
			r.resultCode = ErrorCode.KK_NotSupported;
			// NotSupported is told apart by checking the connection kind, because the native code
			// reports both cases with the same value.
			if (KK_Lib.INSTANCE.Multi_IsSerialDevice(aID))
				r.data = "Serial connection";
			else
				r.data = "Firmware version < 62";
		} else {
			// Any other return value is taken as a number format problem, which is why the message
			// points to the decimal separator.
			r.resultCode = ErrorCode.KK_ParamError;
			r.data = "Conversion error, set decimal separator!";
		}

		return r;
	}

	/** Read FHR settings from device
	 */
	public KK_Result getFHRSettings(int aID) {
		KK_Result r = new KK_Result();
		r.resultCode = ErrorCode.KK_No_Err;

		// do the call into kk library
		int test = KK_Lib.INSTANCE.Multi_ReadFHRData(aID);
		if (test == CKK_DLL_NoError)
			r.resultCode = ErrorCode.KK_No_Err;
		else if (test == CKK_DLL_SourceNotFound) {
			r.resultCode = ErrorCode.KK_ParamError;
			r.data = ERR_SOURCE_NOT_FOUND + aID + " not found";
		} else if (test == CKK_DLL_NotSupported) {
			r.resultCode = ErrorCode.KK_NotSupported;
			r.data = "Firmware version < 67";
		} else {
			r.resultCode = ErrorCode.KK_Err;
			r.data = "Command failed";
		}

		return r;
	}

	/** Set FHR settings on device
	 *
	 * @param fhrSettings FHR_Settings to write to the device
	 */
	public KK_Result setFHRSettings(int aID, FHR_Settings fhrSettings) {
		KK_Result r = new KK_Result();
		r.resultCode = ErrorCode.KK_No_Err;

		if (fhrSettings == null) {
			r.resultCode = ErrorCode.KK_ParamError;
			r.data = "FHR settings missing";
			return r;
		}

		// Sent as 24 channel entries separated by "/", each "nominal;lo;0 or 1".
		int test = KK_Lib.INSTANCE.Multi_SetFHRData(aID, fhrSettings.toString());
		if (test == CKK_DLL_NoError)
			r.resultCode = ErrorCode.KK_No_Err;
		else if (test == CKK_DLL_SourceNotFound) {
			r.resultCode = ErrorCode.KK_ParamError;
			r.data = ERR_SOURCE_NOT_FOUND + aID + " not found";
		} else if (test == CKK_DLL_NotSupported) {
			r.resultCode = ErrorCode.KK_NotSupported;
			if (KK_Lib.INSTANCE.Multi_IsSerialDevice(aID))
				r.data = "Serial connection";
			else
				r.data = "Firmware version < 67";
		} else {
			// Any other return value is reported as a format error of the settings string.
			r.resultCode = ErrorCode.KK_ParamError;
			r.data = "Format error";
		}

		return r;
	}

	/** Open a connection to desired device
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aConnectionString connection string of the device, e.g. as returned by enumerateDevices
	 * @param aBlockingIO blocking IO flag passed to the library
	 * @param aContext context mode flag passed to the library
	 * @return error code, error string in data part otherwise
	 */
	public KK_Result openConnection(int aID, String aConnectionString, boolean aBlockingIO, boolean aContext) {
		KK_Result result = new KK_Result();
		result.resultCode = ErrorCode.KK_No_Err;

		// copy parameter string to buffer
		byte[] connection = aConnectionString.getBytes(StandardCharsets.US_ASCII);
		// The connection string and its 0 terminator must fit into the shared 1024-byte buffer, so
		// at most 1023 bytes; a longer string makes arraycopy or the terminator store throw an
		// index exception.
		System.arraycopy(connection, 0, buffer, 0, connection.length);
		// The native side reads the name up to this 0 byte, so the terminator has to follow the
		// copied bytes even if the buffer still holds longer text from a previous call.
		buffer[connection.length] = 0;

		// do the call into kk library
		int test = KK_Lib.INSTANCE.Multi_OpenConnectionEx(aID, buffer, aBlockingIO, aContext, null);
		if (test != CKK_DLL_NoError) {
			// On failure the native library writes its error text back into the same buffer that
			// carried the connection name, so the name is overwritten here.
			result.data = bufferToString(buffer);
			if (test == CKK_DLL_SourceNotFound)
				result.resultCode = ErrorCode.KK_ParamError;
			else
				result.resultCode = ErrorCode.KK_Err;
		}
		return result;
	}

	/** Convenience method to open a connection to desired device without blocking IO and context mode
	 *
	 * @param aID as received by .createMultiSource
	 * @param aConnectionString connection string of the device, e.g. as returned by enumerateDevices
	 * @return error code, error string in data part otherwise
	 */
	public KK_Result openConnection(int aID, String aConnectionString) {
		return openConnection(aID, aConnectionString, false, false);
	}

	/** Close connection to remote device - if any
	 *
	 * @param aID source-ID as received by .createMultiSource
	 */
	public void closeConnection(int aID) {
		KK_Lib.INSTANCE.Multi_CloseConnection(aID);
	}

	/** Set decimal separator to use for further read access of data from remote device
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aComma "." or ","
	 * @return error code (if successful)
	 */
	public KK_Result setDecimalSeparator(int aID, String aComma) {
		KK_Result r = new KK_Result();
		r.resultCode = ErrorCode.KK_No_Err;

		// Only the first byte of aComma is sent; an empty string throws an index exception here.
		byte[] sBytes = aComma.getBytes(StandardCharsets.US_ASCII);
		int test = KK_Lib.INSTANCE.Multi_SetDecimalSeparator(aID, sBytes[0]);
		if (test == CKK_DLL_SourceNotFound)
			r.resultCode = ErrorCode.KK_ParamError;
		else if (aComma.equals("."))
			kkLocale = Locale.ENGLISH;
		else
			kkLocale = Locale.GERMAN;
		return r;
	}

	/** Set NSZ for input conversion of frequency data from remote device
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param nominal sample rate
	 * @return error code (if successful)
	 */
    public KK_Result setNSZ(int aID, int nominal) {
        KK_Result r = new KK_Result();
        r.resultCode = ErrorCode.KK_No_Err;
        int test = KK_Lib.INSTANCE.Multi_SetNSZ(aID, nominal);
        if (test == CKK_DLL_SourceNotFound)
            r.resultCode = ErrorCode.KK_ParamError;
        return r;
    }

    /** Get report data from remote device
     *
     * @param aID source-ID as received by .createMultiSource
     * @return error code and string in data part
     */
	public KK_Result getReport(int aID) {
		KK_Result r = new KK_Result();
		int test = KK_Lib.INSTANCE.Multi_GetReport(aID, buffer);
		// The buffer is converted on every result, so data may hold report text or error text
		// depending on the code.
		r.data = bufferToString(buffer);
		switch (test) {
			case CKK_DLL_NoError :
				r.resultCode = ErrorCode.KK_No_Err;
				break;
			case CKK_DLL_Error :
				r.resultCode = ErrorCode.KK_Err;
				break;
			case CKK_DLL_WriteError :
				r.resultCode = ErrorCode.KK_Err_Write;
				break;
			case CKK_DLL_ServerDownError :
				r.resultCode = ErrorCode.KK_Err_ServerDown;
				break;
			case CKK_DLL_BufferTooSmall :
				r.resultCode = ErrorCode.KK_Err_BufferTooSmall;
				break;
			case CKK_DLL_DeviceNotConnected :
				r.resultCode = ErrorCode.KK_Err_DeviceNotConnected;
				break;
			case CKK_DLL_HardwareFault :
				r.resultCode = ErrorCode.KK_HardwareFault;
				break;
			case CKK_DLL_SourceNotFound :
				r.resultCode = ErrorCode.KK_ParamError;
				break;
			case CKK_DLL_Reconnected :
				r.resultCode = ErrorCode.KK_Reconnected;
				break;
			default :
				r.resultCode = ErrorCode.KK_Err;
		}
    	return r;
	}

	/** Advanced: Switch sending of 7016 data
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aOn true to switch on, false to switch off
	 * @return error code
	 */
    public KK_Result setSend7016(int aID, boolean aOn) {
        KK_Result r = new KK_Result();
        int test = KK_Lib.INSTANCE.Multi_SetSend7016(aID, aOn);
        switch (test) {
        	case CKK_DLL_NoError :
        		r.resultCode = ErrorCode.KK_No_Err;
        		break;
        	case CKK_DLL_SourceNotFound :
        		r.resultCode = ErrorCode.KK_ParamError;
        		break;
        	default :
        		r.resultCode = ErrorCode.KK_Err;
        }
        return r;
    }

    /** Advanced: Get tools data from remote device
     *
     * @param aID source-ID as received by .createMultiSource
     * @return error code and string in data part
     */
	public KK_Result getToolsData(int aID) {
		KK_Result r = new KK_Result();
		int test = KK_Lib.INSTANCE.Multi_GetToolsData(aID, buffer);
		// Converted for every result code, same as getReport.
		r.data = bufferToString(buffer);
		switch (test) {
			case CKK_DLL_NoError :
				r.resultCode = ErrorCode.KK_No_Err;
				break;
			case CKK_DLL_Error :
				r.resultCode = ErrorCode.KK_Err;
				break;
			case CKK_DLL_BufferTooSmall :
				r.resultCode = ErrorCode.KK_Err_BufferTooSmall;
				break;
			case CKK_DLL_DeviceNotConnected :
				r.resultCode = ErrorCode.KK_Err_DeviceNotConnected;
				break;
			case CKK_DLL_SourceNotFound :
				r.resultCode = ErrorCode.KK_ParamError;
				break;
			default :
				r.resultCode = ErrorCode.KK_Err;
		}
    	return r;
	}

	/** Get number of commands which have been transmitted and are waiting for an answer
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return number of pending commands
	 */
	public int getPendingCmdsCount(int aID) {
    	return KK_Lib.INSTANCE.Multi_GetPendingCmdsCount(aID);
	}

	/** Set limitation for number of commands which may be transmitted before an answer has been received
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aLimit limit for number of concurrent commands
	 * @return error code (if successful)
	 */
    public KK_Result setCommandLimit(int aID, int aLimit) {
        KK_Result r = new KK_Result();
    	r.resultCode = ErrorCode.KK_No_Err;
        int test = KK_Lib.INSTANCE.Multi_SetCommandLimit(aID, aLimit);
        if (test == CKK_DLL_SourceNotFound)
        	r.resultCode=ErrorCode.KK_ParamError;
		return r;
    }

	/** Advanced: Send arbitrary command to remote device
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aCommand byte array containing the command to be sent
	 * @return error code, error string in data part otherwise
	 */
	public KK_Result sendCommand(int aID, byte[] aCommand) {
		KK_Result result = new KK_Result();

		// parameter checks: count of bytes
		if ((aCommand == null) || (aCommand.length == 0)) {
			result.resultCode = ErrorCode.KK_ParamError;
			result.data = "Invalid parameter command";
			return result;
		}

		// copy parameter bytes into buffer and terminate them
		int i = aCommand.length;
		// The command and its terminator must fit into the 1024-byte buffer, so at most 1023 bytes
		// are accepted; the length is also passed separately, so a 0 byte inside the command is
		// not taken as its end.
		System.arraycopy(aCommand, 0, buffer, 0, i);
		buffer[i] = 0;

		// send the command
		int test = KK_Lib.INSTANCE.Multi_SendCommand(aID, buffer, i);
		if (test == CKK_DLL_NoError) {
			result.resultCode = ErrorCode.KK_No_Err;
			return result;
		}
		// Only on failure is the buffer read back, because only then does the native call leave an
		// error text in it.
		result.data = bufferToString(buffer);
		if (test == CKK_DLL_SourceNotFound) {
			result.resultCode = ErrorCode.KK_ParamError;
		} else if (test == CKK_DLL_CmdIgnored) {
			result.resultCode = ErrorCode.KK_CmdIgnored;
		} else {
			result.resultCode = ErrorCode.KK_Err;
		}
		return result;
	}

	/** Remote login to device
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aPassword user password
	 * @return error code, error string in data part otherwise
	 */
	public KK_Result remoteLogin(int aID, int aPassword) {
		KK_Result result = new KK_Result();
		// The native call writes error text into the shared buffer; it is read only on failure.
		int test = KK_Lib.INSTANCE.Multi_RemoteLogin(aID, aPassword, buffer);

		if (test == CKK_DLL_NoError) {
			result.resultCode = ErrorCode.KK_No_Err;
		} else {
			result.data = bufferToString(buffer);
			if (test == CKK_DLL_SourceNotFound) {
				result.resultCode = ErrorCode.KK_ParamError;
			} else if (test == CKK_DLL_CmdIgnored) {
				result.resultCode = ErrorCode.KK_CmdIgnored;
			} else
				result.resultCode = ErrorCode.KK_Err;
		}
		return result;
	}

	/** Start library's built in TCP/IP report server
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aServerPort kk server data port
	 * @return error code and used port number in intValue part (if successful), error string in data part otherwise
	 */
    public KK_Result startTcpServer(int aID, short aServerPort) {
        KK_Result r = new KK_Result();

        // A single-element array lets the native side replace the requested port, for example a
        // requested 0 could come back as the bound port.
        short[] port = new short[1];
        port[0] = aServerPort;

        int test = KK_Lib.INSTANCE.Multi_StartTcpServer(aID, port);
        if (test == CKK_DLL_NoError) {
            r.resultCode = ErrorCode.KK_No_Err;
            r.intValue = port[0] & 0xFFFF;
        } else {
            if (test == CKK_DLL_SourceNotFound) {
                r.resultCode = ErrorCode.KK_ParamError;
                r.data = ERR_SOURCE_NOT_FOUND + aID + " not found";
            } else {
            	r.resultCode = ErrorCode.KK_Err;
                r.data = KK_Lib.INSTANCE.Multi_GetTcpServerError(aID);
            }
        }
        return r;
    }

	/** Stop library's built in TCP/IP report server
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return error code, error string in data part otherwise
	 */
    public KK_Result stopTcpServer(int aID) {
        KK_Result r = new KK_Result();
        int test = KK_Lib.INSTANCE.Multi_StopTcpServer(aID);
        if (test == CKK_DLL_NoError) {
            r.resultCode = ErrorCode.KK_No_Err;
        } else {
            if (test == CKK_DLL_SourceNotFound) {
                r.resultCode = ErrorCode.KK_ParamError;
                r.data = ERR_SOURCE_NOT_FOUND + aID + " not found";
            } else {
            	r.resultCode = ErrorCode.KK_Err;
                r.data = KK_Lib.INSTANCE.Multi_GetTcpServerError(aID);
            }
        }
        return r;
    }

    /** Report logging data to connected TCP server
     *
     * @param aID source-ID as received by .createMultiSource
     * @param aData data to be reported
     * @param aLogType TcpLogType of the reported data
     */
    public void tcpReportLog(int aID, String aData, TcpLogType aLogType) {
        int logType;

        // These numbers are the native log type codes and match the order of TcpLogType and
        // openTcpLogType's aLogType; a null aLogType throws here rather than reaching the default.
        switch (aLogType) {
            case PhaseData :
                logType = 0;
                break;
            case FreqData :
                logType = 1;
                break;
            case PhaseDiffData :
                logType = 2;
                break;
            case NSZData :
                logType = 3;
                break;
            case NSZDiffData :
                logType = 4;
                break;
            case PhasePredecessorData :
                logType = 5;
                break;
            case UserData1 :
                logType = 6;
                break;
            case UserData2 :
                logType = 7;
                break;
            default :
                logType = 0;
        }

        KK_Lib.INSTANCE.Multi_TcpReportLog(aID, aData, logType);
    }

    /** Connect to other TCP server to allow it to get measurement data
     *
     * @param aID source-ID as received by .createMultiSource
     * @param aServerData address and port of listening TCP server, e.g. 127.0.0.1:60030
     * @param aLogMode details data lines, "PHASELOG", "FREQLOG", "PHASEDIFFLOG", "NSZLOG", "NSZDIFFLOG", "PHASEPREDECESSORLOG", "USER1LOG", "USER2LOG"
     * @return error code, error string in data part otherwise
     */
    public KK_Result openTcpLog(int aID, String aServerData, String aLogMode) {
        KK_Result r = new KK_Result();

        // copy parameter string to buffer
        byte[] sBytes = aServerData.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sBytes, 0, buffer, 0, sBytes.length);
        buffer[sBytes.length]=0;

        int test = KK_Lib.INSTANCE.Multi_OpenTcpLog(aID, buffer, aLogMode);
        if (test == CKK_DLL_NoError) {
            r.resultCode = ErrorCode.KK_No_Err;
        } else {
            // The error text replaces the server address in the shared buffer.
            r.data = bufferToString(buffer);
            if (test == CKK_DLL_SourceNotFound)
                r.resultCode = ErrorCode.KK_ParamError;
            else
                r.resultCode=ErrorCode.KK_Err;
        }
        return r;
    }

    /** Connect to other TCP server to allow it to get measurement data with time format
     *
     * @param aID source-ID as received by .createMultiSource
     * @param aServerData address and port of listening TCP server, e.g. 127.0.0.1:60030
     * @param aLogMode details data lines, "PHASELOG", "FREQLOG", "PHASEDIFFLOG", "NSZLOG", "NSZDIFFLOG", "PHASEPREDECESSORLOG", "USER1LOG", "USER2LOG"
     * @param aTimeOffset time format passed to the library
     * @return error code, error string in data part otherwise
     */
    public KK_Result openTcpLogTime(int aID, String aServerData, String aLogMode, String aTimeOffset) {
        KK_Result r = new KK_Result();

        // copy parameter string to buffer
        byte[] sBytes = aServerData.getBytes(StandardCharsets.US_ASCII);
        // Same 1023-byte limit for the server address as in openTcpLog.
        System.arraycopy(sBytes, 0, buffer, 0, sBytes.length);
        buffer[sBytes.length] = 0;

        int test = KK_Lib.INSTANCE.Multi_OpenTcpLogTime(aID, buffer, aLogMode, aTimeOffset);
        if (test == CKK_DLL_NoError) {
            r.resultCode = ErrorCode.KK_No_Err;
        } else {
            r.data = bufferToString(buffer);
            if (test == CKK_DLL_SourceNotFound)
                r.resultCode = ErrorCode.KK_ParamError;
            else
                r.resultCode = ErrorCode.KK_Err;
        }
        return r;
    }

    /** Connect to other TCP server to allow it to get measurement data with time format
     *
     * @param aID source-ID as received by .createMultiSource
     * @param aServerData address and port of listening TCP server, e.g. 127.0.0.1:60030
     * @param aLogType details data lines, 0 PhaseData, 1 FreqData, 2 PhaseDiffData, 3 NSZData, 4 NSZDiffData, 5 PhasePredecessorData, 6 UserData1, 7 UserData2
     * @param aTimeOffset time format passed to the library
     * @return error code, error string in data part otherwise
     */
    public KK_Result openTcpLogType(int aID, String aServerData, int aLogType, String aTimeOffset) {
        KK_Result r = new KK_Result();

        // copy parameter string to buffer
        byte[] sBytes = aServerData.getBytes(StandardCharsets.US_ASCII);
        // Same 1023-byte limit for the server address as in openTcpLog.
        System.arraycopy(sBytes, 0, buffer, 0, sBytes.length);
        buffer[sBytes.length]=0;

        int test = KK_Lib.INSTANCE.Multi_OpenTcpLogType(aID, buffer, aLogType, aTimeOffset);
        if (test == CKK_DLL_NoError) {
            r.resultCode = ErrorCode.KK_No_Err;
        } else {
            r.data = bufferToString(buffer);
            if (test == CKK_DLL_SourceNotFound)
                r.resultCode = ErrorCode.KK_ParamError;
            else
                r.resultCode=ErrorCode.KK_Err;
        }
        return r;
    }

    /** Disconnect from other TCP server
     * @param aID of connection to close
     */
    public void closeTcpLog(int aID) {
        KK_Lib.INSTANCE.Multi_CloseTcpLog(aID);
    }

    /** Get data from TCP logging connection
     *
     * @param aID source-ID as received by .createMultiSource
     * @return error code and received string in data part
     */
	public KK_Result getTcpLog(int aID) {
		KK_Result r = new KK_Result();
		int test = KK_Lib.INSTANCE.Multi_GetTcpLog(aID, buffer);
		// Data is converted whatever the result, so a buffer overflow result still returns the
		// text that fit.
		r.data = bufferToString(buffer);
		if (test == CKK_DLL_NoError) {
			r.resultCode = ErrorCode.KK_No_Err;
		} else if (test == CKK_DLL_BufferTooSmall) {
			r.resultCode = ErrorCode.KK_Err_BufferTooSmall;
		} else if (test == CKK_DLL_SourceNotFound) {
			r.resultCode = ErrorCode.KK_ParamError;
		} else if (test == CKK_DLL_ServerDownError) {
			r.resultCode = ErrorCode.KK_Err_ServerDown;
		} else if (test == CKK_DLL_BufferOverflow) {
			r.resultCode = ErrorCode.KK_Err_BufferOverflow;
		} else {
			r.resultCode = ErrorCode.KK_Err;
		}

    	return r;
	}

	/** Send application data using the TCP logging connection
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aData string to transfer to connected remote server
	 * @return error code and string in data part
	 */
	public KK_Result tcpAppData(int aID, String aData) {
		KK_Result r = new KK_Result();

		byte[] sBytes = aData.getBytes(StandardCharsets.US_ASCII);
		// The application data and its terminator must fit into the 1024-byte buffer; data of 1024
		// bytes or more throws before the native call.
		System.arraycopy(sBytes, 0, buffer, 0, sBytes.length);
		buffer[sBytes.length] = 0;

		int test = KK_Lib.INSTANCE.Multi_TcpAppData(aID, buffer);
		// Read back on every result code, so data holds whatever the native call left in the
		// buffer, which may be the sent text itself.
		r.data = bufferToString(buffer);
		if (test == CKK_DLL_NoError) {
			r.resultCode = ErrorCode.KK_No_Err;
		} else if (test == CKK_DLL_SourceNotFound) {
			r.resultCode = ErrorCode.KK_ParamError;
		} else if (test == CKK_DLL_ServerDownError) {
			r.resultCode = ErrorCode.KK_Err_ServerDown;
		} else {
			r.resultCode = ErrorCode.KK_Err;
		}

    	return r;
	}

	/** Start saving low level communication (binary) to log file.
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aDbg_id debug id used for the file name
	 * @return error code (if successful)
	 */
    public KK_Result startSaveBinaryData(int aID, String aDbg_id) {
    	KK_Result r = new KK_Result();
    	int test = KK_Lib.INSTANCE.Multi_StartSaveBinaryData(aID, aDbg_id);
    	if (test == CKK_DLL_NoError)
    		r.resultCode = ErrorCode.KK_No_Err;
    	else if (test == CKK_DLL_SourceNotFound) {
    		r.resultCode = ErrorCode.KK_ParamError;
    	} else if (test == CKK_DLL_DeviceNotConnected) {
    		r.resultCode = ErrorCode.KK_Err_DeviceNotConnected;
    	} else {
    		r.resultCode = ErrorCode.KK_Err;
    	}
    	return r;
    }

	/** Stop saving low level communication to log file.
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return error code (if successful)
	 */
    public KK_Result stopSaveBinaryData(int aID) {
    	KK_Result r = new KK_Result();
    	int test = KK_Lib.INSTANCE.Multi_StopSaveBinaryData(aID);
    	if (test == CKK_DLL_NoError)
    		r.resultCode = ErrorCode.KK_No_Err;
    	else if (test == CKK_DLL_SourceNotFound) {
    		r.resultCode = ErrorCode.KK_ParamError;
    	} else if (test == CKK_DLL_DeviceNotConnected) {
    		r.resultCode = ErrorCode.KK_Err_DeviceNotConnected;
    	} else {
    		r.resultCode = ErrorCode.KK_Err;
    	}
    	return r;
    }

	/** Start saving report data to log file.
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @param aDbg_id debug id used for the file name
	 * @return error code (if successful)
	 */
    public KK_Result startSaveReportData(int aID, String aDbg_id) {
    	KK_Result r = new KK_Result();
    	int test = KK_Lib.INSTANCE.Multi_StartSaveReportData(aID, aDbg_id);
    	if (test == CKK_DLL_NoError)
    		r.resultCode = ErrorCode.KK_No_Err;
    	else if (test == CKK_DLL_SourceNotFound) {
    		r.resultCode = ErrorCode.KK_ParamError;
    	} else {
    		r.resultCode = ErrorCode.KK_Err;
    	}
    	return r;
    }

	/** Stop saving report data to log file.
	 *
	 * @param aID source-ID as received by .createMultiSource
	 * @return error code (if successful)
	 */
    public KK_Result stopSaveReportData(int aID) {
    	KK_Result r = new KK_Result();
    	int test = KK_Lib.INSTANCE.Multi_StopSaveReportData(aID);
    	if (test == CKK_DLL_NoError)
    		r.resultCode = ErrorCode.KK_No_Err;
    	else if (test == CKK_DLL_SourceNotFound) {
    		r.resultCode = ErrorCode.KK_ParamError;
    	} else {
    		r.resultCode = ErrorCode.KK_Err;
    	}
    	return r;
    }

}
