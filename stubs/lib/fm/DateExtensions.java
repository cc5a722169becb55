// Stand-in for the Frozen Mountain common runtime (fm.*, commercial, not published): date helpers (.NET ticks: 100 ns units since 0001-01-01).
package fm;

import java.util.Date;

public class DateExtensions {
    private static final long UNIX_EPOCH_TICKS = 621355968000000000L;

    public static Date getUtcNow() {
        return new Date();
    }

    public static long getTicks(Date date) {
        return date.getTime() * 10000L + UNIX_EPOCH_TICKS;
    }
}
