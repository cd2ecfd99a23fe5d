package com.melvatro.pdf.parser;

import com.melvatro.util.Base;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers of the PDF reader and writer. info and warn log at Base's levels, shown when the
 * melvatro.log.level system property includes them.
 */
public final class Util extends Base {

    private Util() {
    }

    public static void info(String msg) {
        printLog(LOG_INFO, debugLevelOvrride, "PdfParser", msg);
    }

    public static void warn(String msg) {
        printLog(LOG_WARN, debugLevelOvrride, "PdfParser", msg);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * The current time as a PDF date (ISO 32000-1, 7.9.4), such as D:20240131143000+01'00'.
     *
     * @param utc true gives the time in UTC, marked Z; false the local time with its offset
     */
    public static String generateDateString(boolean utc) {
        Date now = new Date();
        TimeZone tz = utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(tz);
        StringBuilder sb = new StringBuilder("D:").append(f.format(now));
        int offset = tz.getOffset(now.getTime()) / 60000;
        if (utc || offset == 0) {
            sb.append('Z');
        } else {
            sb.append(offset < 0 ? '-' : '+');
            offset = Math.abs(offset);
            sb.append(String.format("%02d'%02d'", offset / 60, offset % 60));
        }
        return sb.toString();
    }
}
