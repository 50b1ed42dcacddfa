package com.zalnoren.tee.report;

/**
 * Holds JVM tracking data: CPU usage and used memory.
 */

public class JVMTrackData {
  /**
   * Average CPU usage
   */
  public float cpuAvg;
  /**
   * Minimum CPU usage
   */
  public float cpuMin;
  /**
   * Maximum CPU usage
   */
  public float cpuMax;
  /**
   * Used memory at start
   */
  public long memStart;
  /**
   * Used memory at end
   */
  public long memEnd;

  //last stat index
  int index;

  /**
   * Gives e.g. "[class ...][CPU min/max/avg:1.0/9.5/4.2][MEM start/end:100/200]". getClass() adds
   * the "class " prefix, and index is not printed.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(101);
    sb.append('[').append(getClass()).append("][CPU min/max/avg:").append(cpuMin).append('/').append(cpuMax).append('/').append(cpuAvg);
    sb.append("][MEM start/end:").append(memStart).append('/').append(memEnd).append(']');
    return sb.toString();
  }
}
