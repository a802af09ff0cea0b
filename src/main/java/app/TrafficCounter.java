/*
 * Keeps running totals of bytes received and of their weighted amounts, and reports their ratio
 * with one truncated decimal.
 */
package app;

public final class TrafficCounter
{

  private static int count = 0, total = 0;

  public static void addSample(int bytes)
  {
    addSampleWeighted(bytes, bytes);
  }

  public static void addSampleWeighted(int bytes, int bytesConverted)
  {
    TrafficCounter.count += bytes;
    TrafficCounter.total += bytesConverted;
  }

  public static int getCount()
  {
    return TrafficCounter.count;
  }

  /**
   * A total of 25 over a count of 10 gives lo 2 and hi 25 - 20 = 5, so "2.5"; with no samples the
   * ratio reads "1.0".
   */
  public static String getAverage()
  {
    if (TrafficCounter.count == 0)
    {
      return "1.0";
    }
    int lo = TrafficCounter.total / TrafficCounter.count;
    int hi = (10 * TrafficCounter.total / TrafficCounter.count) - lo * 10;
    return lo + "." + hi;
  }

}
