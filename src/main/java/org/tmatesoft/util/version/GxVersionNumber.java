/*
 * Parses version text into major, minor and micro numbers plus a snapshot flag, and orders
 * versions by them. The original text is kept only for display.
 */
package org.tmatesoft.util.version;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class GxVersionNumber implements Comparable<GxVersionNumber> {
  public static final GxVersionNumber UNDEFINED = new GxVersionNumber(0,0,0,false, "0.0.0");

  /**
   * Only leading digits are required, and the trailing .* accepts any suffix: "3.1-beta" gives
   * 3.1.0 without snapshot, "2.0.1-SNAPSHOT-rc" gives 2.0.1 as snapshot, "v1" fails and becomes
   * UNDEFINED.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+)((\\.([0-9]+))(\\.([0-9]+))?)?(-SNAPSHOT)?.*");

  private final int major;
  private final int minor;
  private final int micro;
  private final boolean isSnapshot;
  private final String raw;

  public static GxVersionNumber fromString(String version) {
    if (version == null) return UNDEFINED;

    Matcher matcher = VERSION_PATTERN.matcher(version);
    if (!matcher.matches()) return UNDEFINED;

    // Groups for omitted parts are null and become 0, so "4" reads as 4.0.0.
    int major = parseNumber(matcher.group(1));
    int minor = parseNumber(matcher.group(4));
    int micro = parseNumber(matcher.group(6));
    boolean isSnapshot = matcher.group(7) != null;

    return new GxVersionNumber(major, minor, micro, isSnapshot, version);
  }

  /**
   * Digits too long for an int give 0 rather than an exception.
   */
  private static int parseNumber(String number) {
    if (number != null) {
      try {
        int n = Integer.parseInt(number);
        return Math.max(0, n);
      } catch (NumberFormatException e) {
        // out of int range
      }
    }
    return 0;
  }

  GxVersionNumber(int major, int minor, int micro, boolean isSnapshot, String raw) {
    this.major = major;
    this.minor = minor;
    this.micro = micro;
    this.isSnapshot = isSnapshot;
    this.raw = raw;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getMicro() {
    return micro;
  }

  public boolean isSnapshot() {
    return isSnapshot;
  }

  public boolean greaterThan(GxVersionNumber number) {
    return this.compareTo(number) > 0;
  }

  public boolean lessThan(GxVersionNumber number) {
    return this.compareTo(number) < 0;
  }

  @Override
  public int compareTo(@NotNull GxVersionNumber number) {
    if (this.major - number.major != 0) return this.major - number.major;
    if (this.minor - number.minor != 0) return this.minor - number.minor;
    if (this.micro - number.micro != 0) return this.micro - number.micro;
    return this.isSnapshot == number.isSnapshot ? 0 : (this.isSnapshot ? -1 : 1);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GxVersionNumber that = (GxVersionNumber) o;
    return major == that.major &&
      minor == that.minor &&
      micro == that.micro &&
      isSnapshot == that.isSnapshot;
  }

  @Override
  public int hashCode() {
    return Objects.hash(major, minor, micro, isSnapshot);
  }

  @Override
  public String toString() {
    return raw;
  }
}
