package solsalor.jna;

import solsalor.jna.KK_Library.ErrorCode;
import solsalor.jna.KK_Library.KK_Result;

/**
 * Example of the usage shown in the KK_Library class javadoc: opens the first USB device, prints
 * its reports until none is left and closes the connection.
 */
public final class KK_Example {

    /**
     * Throws IllegalAccessException because the KK_Library constructor can refuse the loaded
     * library's version.
     */
    public static void main(String[] aArgs) throws IllegalAccessException {
        KK_Library kk = new KK_Library();
        KK_Result r = kk.enumerateDevices(KK_Library.ENUM_FLAG_USB);
        // lines can be null even on success, so both are checked before lines[0] is read.
        if (r.resultCode != ErrorCode.KK_No_Err || r.lines == null) {
            System.out.println("No device found: " + r.resultCode + " " + r.data);
            return;
        }
        String device = r.lines[0];
        int source = kk.createMultiSource();
        r = kk.openConnection(source, device);
        if (r.resultCode != ErrorCode.KK_No_Err) {
            System.out.println("Cannot open " + device + ": " + r.data);
            return;
        }
        System.out.println("Reports of " + device + ":");
        // Any code other than KK_No_Err ends the loop, including KK_Err for an emptied buffer.
        for (r = kk.getReport(source); r.resultCode == ErrorCode.KK_No_Err; r = kk.getReport(source))
            System.out.println(r.data);
        kk.closeConnection(source);
    }
}
