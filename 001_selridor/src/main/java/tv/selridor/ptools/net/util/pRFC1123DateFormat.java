package tv.selridor.ptools.net.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Formats and parses dates as HTTP headers write them (RFC 1123, always GMT), e.g.
 * "Sun, 06 Nov 1994 08:49:37 GMT". Safe to share between threads.
 */
public class pRFC1123DateFormat
{
  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

  public pRFC1123DateFormat()
  {
    super();
  }

  /**
   * @param p_date milliseconds since 1970.
   */
  public String format(long p_date)
  {
    return FORMAT.format(Instant.ofEpochMilli(p_date));
  }

  /**
   * @return the date in milliseconds since 1970, or -1 if the text is not such a date.
   */
  public long parse(String p_text)
  {
    if (p_text == null) return -1;
    try
    {
      return ZonedDateTime.parse(p_text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
    catch (DateTimeParseException ex)
    {
      return -1;
    }
  }
}
