/*
 * Tests KK_Library against its native library, using plain text files as devices in the folder
 * named by the KK_DEVICES variable. A single instance loaded once serves most tests, and each test
 * opens its own source through open(). That gives each test a new id and its own device file, so
 * tests do not read each other's reports. Tests that change the process environment, system
 * properties or the default locale restore them in finally blocks, because those settings are
 * shared by the whole JVM.
 */
package solsalor.jna;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solsalor.jna.KK_Library.ErrorCode;
import solsalor.jna.KK_Library.KK_Result;
import solsalor.jna.KK_Library.TcpLogType;

/** Runs KK_Library through the native stand-in built from stubs/kk_library.c. */
class KK_LibraryTest {
    /**
     * Read when the class is initialised, so KK_DEVICES must be set before the tests start; files
     * written here are what the enumeration test expects to see listed as USB devices.
     */
    static final Path DEVICES = Paths.get(System.getenv("KK_DEVICES"));
    static KK_Library kk;

    @TempDir
    Path dir;

    /**
     * The folder is created before the library is constructed, so device() can write into it even
     * when it does not yet exist.
     */
    @BeforeAll
    static void load() throws Exception {
        Files.createDirectories(DEVICES);
        kk = new KK_Library();
    }

    /** Writes a device file into the KK_DEVICES folder and returns its full path */
    static String device(String aName, String... aLines) throws Exception {
        // Files.write replaces any earlier file of the same name, and toRealPath resolves links;
        // the enumeration test compares listed names with this exact string.
        Path p = DEVICES.resolve(aName);
        Files.write(p, Arrays.asList(aLines));
        return p.toRealPath().toString();
    }

    /** A new source with a file device of these lines open */
    static int open(KK_Library aKK, String... aLines) throws Exception {
        // The file name includes the new source id, so each source reads its own file, for example
        // dev3.txt for id 3.
        int id = aKK.createMultiSource();
        assertEquals(ErrorCode.KK_No_Err, aKK.openConnection(id, device("dev" + id + ".txt", aLines)).resultCode);
        return id;
    }

    // ---- base ----

    @Test
    void constructionReadsVersionOfLibrary() {
        // getDLLVersion is expected to equal the two fields joined by one space, so the
        // constructor must have split it at that space.
        assertEquals(kk.getDLLVersion(), kk.dllVersion + " " + kk.dllDate);
        assertTrue(kk.dllVersion.matches("\\d+\\.\\d+\\.\\d+"), kk.dllVersion);
        assertTrue(kk.dllDate.matches("\\d{4}-\\d\\d-\\d\\d"), kk.dllDate);
    }

    /** The C library, to set the variable KK_DLL_VERSION that the stand-in reports as its version */
    interface CLib extends com.sun.jna.Library {
        /**
         * Loads the C library by the name "c"; setenv changes the process environment that native
         * code reads, which System.getenv cannot do.
         */
        CLib INSTANCE = com.sun.jna.Native.load("c", CLib.class);
        int setenv(String aName, String aValue, int aOverwrite);
        int unsetenv(String aName);
    }

    @Test
    void constructionRefusesVersionBelow19_3_1() {
        try {
            // Each value falls short in one part: the first number, then the second, then the
            // third.
            for (String v : new String[] {"18.9.9", "19.2.5", "19.3.0"}) {
                // Overwrite flag 1 replaces the value from the previous pass; the message v names
                // the failing version.
                CLib.INSTANCE.setenv("KK_DLL_VERSION", v + " 2026-12-12", 1);
                assertThrows(IllegalAccessException.class, KK_Library::new, v);
            }
        } finally {
            // Removed in finally so that later constructions, such as the German one below, see
            // the library's own version again.
            CLib.INSTANCE.unsetenv("KK_DLL_VERSION");
        }
    }

    @Test
    void libNameFollowsSystemAndArchitecture() {
        // The real values are saved because getLibName reads these JVM-wide properties, and other
        // tests depend on them.
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        try {
            // On Linux the name has the lib prefix and .so suffix, while on Windows it has
            // neither; x86 selects the fx80e name, whereas aarch64 and amd64 select the _64 one.
            System.setProperty("os.name", "Linux");
            System.setProperty("os.arch", "aarch64");
            assertEquals("libkk_library_64.so", KK_Library.getLibName());
            System.setProperty("os.arch", "x86");
            assertEquals("libkk_fx80e.so", KK_Library.getLibName());
            System.setProperty("os.name", "Windows 10");
            assertEquals("kk_fx80e", KK_Library.getLibName());
            System.setProperty("os.arch", "amd64");
            assertEquals("kk_library_64", KK_Library.getLibName());
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void unknownSourceGivesParamError() {
        // An id that createMultiSource is not expected to have handed out in this run.
        int id = 99999;
        // Every call runs while the array is built, before any assertion, so each of them must
        // return KK_ParamError rather than throw.
        for (KK_Result r : new KK_Result[] {kk.openConnection(id, "x"), kk.getReport(id), kk.getOutputPath(id),
                kk.setOutputPath(id, "."), kk.setDebug(id, true, "x"), kk.getDebugFilename(id),
                kk.setDebugFlags(id, true, true), kk.setDebugLogLimit(id, KK_Library.DebugLogType.logOverwrite, 1),
                kk.startSaveReportData(id, "x"), kk.stopSaveReportData(id), kk.startSaveBinaryData(id, "x"),
                kk.stopSaveBinaryData(id), kk.getFHRSettings(id), kk.sendCommand(id, new byte[] {1}),
                kk.startTcpServer(id, (short) 0), kk.openTcpLog(id, "localhost:1", KK_Library.LOG_MODE_FREQ)})
            assertEquals(ErrorCode.KK_ParamError, r.resultCode);
    }

    // ---- devices and reports ----

    @Test
    void enumerationListsUsbFilesAndRejectsOthers() throws Exception {
        // Written in name order; the assertion below expects a to be listed immediately before b.
        String a = device("enum-a.txt", "1"), b = device("enum-b.txt", "2");
        KK_Result r = kk.enumerateDevices(KK_Library.ENUM_FLAG_USB);
        assertEquals(ErrorCode.KK_No_Err, r.resultCode);
        List<String> lines = Arrays.asList(r.lines);
        assertTrue(lines.indexOf(a) >= 0 && lines.indexOf(a) + 1 == lines.indexOf(b), r.data);

        // Flag 0x08 alone is refused as a parameter error, whereas the PCAN flag gets its own
        // enumeration error code with a message in data.
        assertEquals(ErrorCode.KK_ParamError, kk.enumerateDevices((byte) 0x08).resultCode);
        r = kk.enumerateDevices(KK_Library.ENUM_FLAG_PCAN);
        assertEquals(ErrorCode.KK_Err_Enum_PCAN, r.resultCode);
        assertNotNull(r.data);
    }

    @Test
    void localIPsInBothForms() throws Exception {
        Set<String> expected = new TreeSet<>();
        // Keeps only addresses of 4 bytes, which are IPv4; the TreeSet makes the comparison ignore
        // order and duplicates.
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(n.getInetAddresses()))
                if (a.getAddress().length == 4)
                    expected.add(a.getHostAddress());
        // The host name is read from the Linux proc file, so this test needs Linux.
        String host = new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();

        KK_Result r = kk.enumerateLocalIPs();
        assertEquals(ErrorCode.KK_No_Err, r.resultCode);
        assertEquals(host, r.data);
        assertEquals(expected, new TreeSet<>(Arrays.asList(r.lines)));

        // The byte form is expected to write NUL-terminated ASCII: for host "box", bytes 0 to 2
        // hold the name and byte 3 is zero.
        byte[] hostName = new byte[80], ipAddr = new byte[80];
        assertEquals(ErrorCode.KK_No_Err, kk.enumerateLocalIPs(hostName, ipAddr).resultCode);
        assertEquals(host, new String(hostName, 0, host.length(), StandardCharsets.US_ASCII));
        assertEquals(0, hostName[host.length()]);
        // An address buffer of 79 bytes is refused, while 80 is accepted.
        assertEquals(ErrorCode.KK_ParamError, kk.enumerateLocalIPs(hostName, new byte[79]).resultCode);
    }

    @Test
    void reportsOfFileComeInOrderUntilClosed() throws Exception {
        // The middle line has separators in it, so the test also checks that report text is passed
        // on unchanged.
        int id = open(kk, "first", "second;1,5", "third");
        assertTrue(kk.isFileDevice(id));
        assertFalse(kk.isSerialDevice(id));
        for (String line : new String[] {"first", "second;1,5", "third"}) {
            // The buffer count drops by exactly one for each report read.
            int left = kk.getBufferAmount(id);
            KK_Result r = kk.getReport(id);
            assertEquals(ErrorCode.KK_No_Err, r.resultCode);
            assertEquals(line, r.data);
            assertEquals(left - 1, kk.getBufferAmount(id));
        }
        // An emptied buffer gives KK_Err with null data, which tells it apart from a closed
        // source, where the code is KK_Err_DeviceNotConnected and data carries a message.
        KK_Result r = kk.getReport(id);
        assertEquals(ErrorCode.KK_Err, r.resultCode);
        assertNull(r.data);

        kk.closeConnection(id);
        r = kk.getReport(id);
        assertEquals(ErrorCode.KK_Err_DeviceNotConnected, r.resultCode);
        assertNotNull(r.data);
        assertFalse(kk.isFileDevice(id));
    }

    @Test
    void send7016OffPassesOver7016Lines() throws Exception {
        // With send7016 off, both lines that begin with 7016 are dropped from the buffer, so only
        // 2 of the 4 lines remain.
        int id = open(kk, "7016;a", "x", "7016;b", "y");
        assertEquals(ErrorCode.KK_No_Err, kk.setSend7016(id, false).resultCode);
        assertEquals(2, kk.getBufferAmount(id));
        assertEquals("x", kk.getReport(id).data);
        assertEquals("y", kk.getReport(id).data);
        assertEquals(ErrorCode.KK_Err, kk.getReport(id).resultCode);
    }

    @Test
    void openingMissingFileGivesError() {
        KK_Result r = kk.openConnection(kk.createMultiSource(), "/nonexistent/device.txt");
        assertEquals(ErrorCode.KK_Err, r.resultCode);
        assertTrue(r.data.contains("/nonexistent/device.txt"), r.data);
    }

    // ---- FHR settings and NSZ calibration ----

    @Test
    void fhrSettingsComeBackAsNextReport() throws Exception {
        int id = open(kk, "line");
        KK_Library.FHR_Settings settings = kk.new FHR_Settings();
        // Text form is nominal;low;enabled, and the low field may be empty, as for channel 23.
        settings.fhrChannels[0] = kk.new FHR_Data("50;49.5;1");
        settings.fhrChannels[23] = kk.new FHR_Data("60;;0");
        assertEquals(ErrorCode.KK_No_Err, kk.setFHRSettings(id, settings).resultCode);
        assertEquals(ErrorCode.KK_No_Err, kk.getFHRSettings(id).resultCode);
        // getFHRSettings returns only a code; the settings arrive as the next report, ahead of the
        // file's pending "line".
        kk.fhrData.fromString(kk.getReport(id).data);
        for (int i = 0; i < 24; i++) {
            assertEquals(settings.fhrChannels[i].nominalFreq, kk.fhrData.fhrChannels[i].nominalFreq);
            assertEquals(settings.fhrChannels[i].loFreq, kk.fhrData.fhrChannels[i].loFreq);
            assertEquals(settings.fhrChannels[i].enabled, kk.fhrData.fhrChannels[i].enabled);
        }
        assertEquals("line", kk.getReport(id).data);
        assertEquals(ErrorCode.KK_ParamError, kk.setFHRSettings(id, null).resultCode);
        // '/' separates channels in the settings text (see fhrTextRules), so a field that contains
        // it is refused with "Format error".
        settings.fhrChannels[1].loFreq = "1/2";
        assertEquals("Format error", kk.setFHRSettings(id, settings).data);

        // Reopening the same id on /dev/null makes it a serial connection, going by the message
        // asserted below, and there FHR settings are not supported.
        kk.openConnection(id, "/dev/null");
        KK_Result r = kk.setFHRSettings(id, settings);
        assertEquals(ErrorCode.KK_NotSupported, r.resultCode);
        assertEquals("Serial connection", r.data);
    }

    @Test
    void fhrTextRules() {
        // Two fields are refused. In the third field only "0" disables; any other text, even "x",
        // enables.
        assertThrows(IllegalArgumentException.class, () -> kk.new FHR_Data("50;49"));
        assertFalse(kk.new FHR_Data("50;49;0").enabled);
        assertTrue(kk.new FHR_Data("50;49;x").enabled);
        String[] entries = new String[25];
        Arrays.fill(entries, "1;2;1");
        entries[24] = "bad";
        // 25 entries: the 25th is ignored even though it is invalid, but a bad entry among the
        // first 24 makes the constructor throw.
        KK_Library.FHR_Settings s = kk.new FHR_Settings(String.join("/", entries));
        assertEquals("1", s.fhrChannels[23].nominalFreq);
        assertThrows(IllegalArgumentException.class, () -> kk.new FHR_Settings("1;2;1/bad"));
    }

    @Test
    void calibrationFollowsDecimalSeparator() throws Exception {
        int id = open(kk, "line");
        // Arrays of 25 and of 0 values are refused before the separator matters; arrays of 2 and
        // of 1 values pass that check.
        assertEquals(ErrorCode.KK_ParamError, kk.setNSZCalibrationData(id, new double[25]).resultCode);
        assertEquals(ErrorCode.KK_ParamError, kk.setNSZCalibrationData(id, new double[0]).resultCode);
        // Once a separator is set explicitly, both "," and "." work with the same values.
        assertEquals(ErrorCode.KK_No_Err, kk.setDecimalSeparator(id, ",").resultCode);
        assertEquals(ErrorCode.KK_No_Err, kk.setNSZCalibrationData(id, new double[] {1.5, -2.25}).resultCode);
        assertEquals(ErrorCode.KK_No_Err, kk.setDecimalSeparator(id, ".").resultCode);
        assertEquals(ErrorCode.KK_No_Err, kk.setNSZCalibrationData(id, new double[] {1.5, -2.25}).resultCode);
    }

    @Test
    void commaLocaleWithoutSeparatorIsRefused() throws Exception {
        // The library takes the default locale when it is constructed, so the locale is restored
        // right after construction; German writes decimals with a comma.
        Locale locale = Locale.getDefault();
        KK_Library german;
        try {
            Locale.setDefault(Locale.GERMAN);
            german = new KK_Library();
        } finally {
            Locale.setDefault(locale);
        }
        // With no explicit separator, a comma locale makes calibration fail with a message about
        // the decimal separator.
        KK_Result r = german.setNSZCalibrationData(open(german, "line"), new double[] {1.5});
        assertEquals(ErrorCode.KK_ParamError, r.resultCode);
        assertTrue(r.data.contains("decimal separator"), r.data);
    }

    // ---- commands ----

    @Test
    void commandsAreTakenThenAnsweredInOrder() throws Exception {
        int id = open(kk, "line");
        // Sent commands wait in the transmit buffer until the next getReport. That call moves both
        // of them to the pending count, and getToolsData then returns their answers in the order
        // they were sent.
        assertEquals(ErrorCode.KK_No_Err, kk.sendCommand(id, "A1".getBytes()).resultCode);
        assertEquals(ErrorCode.KK_No_Err, kk.sendCommand(id, "B2".getBytes()).resultCode);
        assertEquals(2, kk.getTransmitBufferAmount(id));
        assertEquals(0, kk.getPendingCmdsCount(id));
        kk.getReport(id);
        assertEquals(0, kk.getTransmitBufferAmount(id));
        assertEquals(2, kk.getPendingCmdsCount(id));
        assertEquals("A1", kk.getToolsData(id).data);
        assertEquals("B2", kk.getToolsData(id).data);
        // When no answer is left, the result is KK_Err and the pending count is back to 0.
        assertEquals(ErrorCode.KK_Err, kk.getToolsData(id).resultCode);
        assertEquals(0, kk.getPendingCmdsCount(id));
    }

    @Test
    void commandRulesAndErrors() throws Exception {
        int id = open(kk, "line");
        // With a limit of 1, the second command is ignored with a message; empty and null commands
        // are parameter errors whatever the limit.
        assertEquals(ErrorCode.KK_No_Err, kk.setCommandLimit(id, 1).resultCode);
        assertEquals(ErrorCode.KK_No_Err, kk.sendCommand(id, "A".getBytes()).resultCode);
        KK_Result r = kk.sendCommand(id, "B".getBytes());
        assertEquals(ErrorCode.KK_CmdIgnored, r.resultCode);
        assertNotNull(r.data);
        assertEquals(ErrorCode.KK_ParamError, kk.sendCommand(id, new byte[0]).resultCode);
        assertEquals(ErrorCode.KK_ParamError, kk.sendCommand(id, null).resultCode);
        assertEquals(ErrorCode.KK_No_Err, kk.remoteLogin(id, 1234).resultCode);

        // After closing, the id is still known, so sending and login fail with KK_Err and a
        // message instead of KK_ParamError.
        kk.closeConnection(id);
        for (KK_Result e : new KK_Result[] {kk.sendCommand(id, "A".getBytes()), kk.remoteLogin(id, 1234)}) {
            assertEquals(ErrorCode.KK_Err, e.resultCode);
            assertNotNull(e.data);
        }
    }

    // ---- output path, debug log and saved data ----

    @Test
    void debugLogHoldsReportsAndMovesOnAtLimit() throws Exception {
        int id = open(kk, "report one", "report two", "report three");
        KK_Result r = kk.setOutputPath(id, dir.toString());
        assertEquals(ErrorCode.KK_No_Err, r.resultCode);
        r = kk.getOutputPath(id);
        assertEquals(ErrorCode.KK_No_Err, r.resultCode);
        assertEquals(dir.toString(), r.data);
        // A folder that does not exist is refused rather than created.
        assertEquals(ErrorCode.KK_Err, kk.setOutputPath(id, dir.resolve("missing").toString()).resultCode);

        // The debug log is created in the output path, and each report that is read is written to
        // it as one line.
        assertEquals(ErrorCode.KK_No_Err, kk.setDebug(id, true, "dbg").resultCode);
        Path log = Paths.get(kk.getDebugFilename(id).data);
        assertEquals(dir, log.getParent());
        kk.getReport(id);
        kk.getReport(id);
        assertEquals(Arrays.asList("report one", "report two"), Files.readAllLines(log));

        // After two reports the log holds 22 bytes, 11 for each line with its newline; the third
        // adds 13, for 35, past the limit of 30. After that report, getDebugFilename must name
        // another file that exists.
        kk.setDebugLogLimit(id, KK_Library.DebugLogType.logCreateNew, 30);
        kk.getReport(id);
        Path next = Paths.get(kk.getDebugFilename(id).data);
        assertNotEquals(log, next);
        assertTrue(Files.exists(next));
        // Turning debug off leaves no file name, so data is null.
        assertEquals(ErrorCode.KK_No_Err, kk.setDebug(id, false, "dbg").resultCode);
        assertNull(kk.getDebugFilename(id).data);
    }

    @Test
    void savedReportDataHoldsReports() throws Exception {
        int id = kk.createMultiSource();
        // Saving cannot start before the source is connected.
        assertEquals(ErrorCode.KK_Err_DeviceNotConnected, kk.startSaveBinaryData(id, "bin").resultCode);
        kk.openConnection(id, device("save.txt", "r1", "r2"));
        kk.setOutputPath(id, dir.toString());
        // The save file is written in the output path, with .rep added to the given name.
        assertEquals(ErrorCode.KK_No_Err, kk.startSaveReportData(id, "rep").resultCode);
        kk.getReport(id);
        kk.getReport(id);
        assertEquals(ErrorCode.KK_No_Err, kk.stopSaveReportData(id).resultCode);
        // A second stop fails because saving is no longer running.
        assertEquals(ErrorCode.KK_Err, kk.stopSaveReportData(id).resultCode);
        assertEquals(Arrays.asList("r1", "r2"), Files.readAllLines(dir.resolve("rep.rep")));
    }

    // ---- TCP server and TCP log ----

    @Test
    void tcpServerSendsReportsToClients() throws Exception {
        int id = open(kk, "tcp report");
        // Port 0 lets the library choose a free port, which it returns in intValue.
        KK_Result r = kk.startTcpServer(id, (short) 0);
        assertEquals(ErrorCode.KK_No_Err, r.resultCode);
        assertTrue(r.intValue > 0, "port " + r.intValue);
        // The client connects before the report is read, so that report is sent to it; the timeout
        // turns a hang into a failure.
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), r.intValue)) {
            client.setSoTimeout(5000);
            kk.getReport(id);
            assertEquals("tcp report", reader(client).readLine());
        }
        // The same port is refused for another source while the first server holds it.
        KK_Result second = kk.startTcpServer(kk.createMultiSource(), (short) r.intValue);
        assertEquals(ErrorCode.KK_Err, second.resultCode);
        assertNotNull(second.data);
        assertEquals(ErrorCode.KK_No_Err, kk.stopTcpServer(id).resultCode);
        assertEquals(ErrorCode.KK_Err, kk.stopTcpServer(id).resultCode);
    }

    @Test
    void tcpLogCarriesItsModeAndAppData() throws Exception {
        int id = kk.createMultiSource();
        KK_Result r;
        // The library connects as a client; with a backlog of 1, its connection waits until accept
        // below.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String address = server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
            assertEquals(ErrorCode.KK_No_Err, kk.openTcpLog(id, address, KK_Library.LOG_MODE_FREQ).resultCode);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                // In LOG_MODE_FREQ the phase line is not sent, so the peer sees the frequency line
                // first and then the app data.
                kk.tcpReportLog(id, "phase", TcpLogType.PhaseData);
                kk.tcpReportLog(id, "freq", TcpLogType.FreqData);
                assertEquals(ErrorCode.KK_No_Err, kk.tcpAppData(id, "app").resultCode);
                BufferedReader in = reader(peer);
                assertEquals("freq", in.readLine());
                assertEquals("app", in.readLine());

                OutputStream out = peer.getOutputStream();
                out.write("from server\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                StringBuilder got = new StringBuilder();
                // Polls up to 100 times, about 2 seconds, because getTcpLog may return null data
                // or part of the text; the 12 characters of "from server\n" end the loop.
                for (int i = 0; i < 100 && got.length() < 12; i++, Thread.sleep(20)) {
                    r = kk.getTcpLog(id);
                    assertEquals(ErrorCode.KK_No_Err, r.resultCode);
                    if (r.data != null)
                        got.append(r.data);
                }
                assertEquals("from server\n", got.toString());
            }
            kk.closeTcpLog(id);
            // After closing, app data gives KK_Err_ServerDown.
            assertEquals(ErrorCode.KK_Err_ServerDown, kk.tcpAppData(id, "late").resultCode);
        }
        int free;
        // The port is bound and released at once, so that a connection to it finds no listener and
        // openTcpLog fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            free = closed.getLocalPort();
        }
        r = kk.openTcpLog(id, InetAddress.getLoopbackAddress().getHostAddress() + ":" + free, KK_Library.LOG_MODE_FREQ);
        assertEquals(ErrorCode.KK_Err, r.resultCode);
        assertNotNull(r.data);
    }

    static BufferedReader reader(Socket aSocket) throws Exception {
        return new BufferedReader(new InputStreamReader(aSocket.getInputStream(), StandardCharsets.US_ASCII));
    }
}
