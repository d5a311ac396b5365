// Stand-in for xLog (com.elvishew:xlog), not served by the registry: only the members the app calls.
package com.elvishew.xlog.flattener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** "yyyy-MM-dd HH:mm:ss.SSS L/tag: message", as xLog's classic format. */
public class ClassicFlattener implements Flattener2 {
    @Override
    public CharSequence flatten(long timeMillis, int logLevel, String tag, String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
        return time + ' ' + shortLevelName(logLevel) + '/' + tag + ": " + message;
    }

    static String shortLevelName(int logLevel) {
        switch (logLevel) {
            case 2: return "V";
            case 3: return "D";
            case 4: return "I";
            case 5: return "W";
            case 6: return "E";
            default: return logLevel < 2 ? "V-" + (2 - logLevel) : "E+" + (logLevel - 6);
        }
    }
}
