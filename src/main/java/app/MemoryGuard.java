package app;

/**
 * Keeps running byte totals for a ratio of converted to raw bytes.
 */
public final class MemoryGuard
{

  private static int count = 0, total = 0;

  public static void addSample(int bytes)
  {
    addSampleWeighted(bytes, bytes);
  }

  public static void addSampleWeighted(int bytes, int bytesConverted)
  {
    MemoryGuard.count += bytes;
    MemoryGuard.total += bytesConverted;
  }

  public static int getCount()
  {
    return MemoryGuard.count;
  }

  /**
   * Ratio with one truncated decimal: total 25, count 10 gives "2.5". With no samples it is "1.0".
   */
  public static String getAverage()
  {
    if (MemoryGuard.count == 0)
    {
      return "1.0";
    }
    int lo = MemoryGuard.total / MemoryGuard.count;
    int hi = (10 * MemoryGuard.total / MemoryGuard.count) - lo * 10;
    return lo + "." + hi;
  }

}
