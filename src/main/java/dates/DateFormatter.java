package dates;

import android.content.Context;
import android.text.format.DateUtils;

import io.gong.mobileapp.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Day labels for list section headers and item dates, and the header ids lists derive from them.
 */
public final class DateFormatter {

  private DateFormatter() {
  }

  /**
   * "Today", "Yesterday", else the weekday and date in the device's locale, with the year only
   * when it is not the current one (e.g. "Mon, Mar 3" or "Tue, Dec 31, 2024").
   */
  public static String format(Context context, Date date) {
    Calendar day = Calendar.getInstance();
    day.setTime(date);
    Calendar reference = Calendar.getInstance();
    if (isSameDay(day, reference)) {
      return context.getString(R.string.date_today);
    }
    reference.add(Calendar.DAY_OF_YEAR, -1);
    if (isSameDay(day, reference)) {
      return context.getString(R.string.date_yesterday);
    }
    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
        | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
    boolean thisYear = day.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    flags |= thisYear ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
    return DateUtils.formatDateTime(context, date.getTime(), flags);
  }

  /**
   * A section id for a header text: equal texts give equal ids. The hash is masked to 28 bits, so
   * the id is never negative (negative ids mean "no header" to SectionHeaderDecoration).
   */
  public static long toHeaderId(String headerText) {
    return headerText.hashCode() & 0xFFFFFFFL;
  }

  private static boolean isSameDay(Calendar a, Calendar b) {
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
        && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
  }
}
