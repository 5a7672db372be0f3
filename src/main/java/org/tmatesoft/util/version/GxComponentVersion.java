/*
 * Reads a component's build metadata and hands out typed values parsed on demand from the stored
 * raw text. The text comes from a version.properties resource found by searching upward from a
 * package, from a Properties object with "build."-prefixed keys, or from any per-option reader.
 * Option constants pair each key with a parser and a fallback. get derives missing format bounds
 * from FORMAT, while save, toProperties and equals work on the raw strings. Ordering uses only the
 * version number.
 */
package org.tmatesoft.util.version;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class GxComponentVersion implements Comparable<GxComponentVersion> {
  /**
   * Describes one metadata key: the name used to look it up, how its text is parsed, and the value
   * used when the text is absent or unparsable.
   */
  public static class Option<T> {
    private final String name;
    private final Function<String, T> parser;
    private final T defaultValue;

    private Option(String name, Function<String, T> parser, T defaultValue) {
      this.name = name;
      this.parser = parser;
      this.defaultValue = defaultValue;
    }

    public String getName() {
      return name;
    }

    /**
     * A null source or a null parser result both give the default; for example, TIME with text
     * matching neither timestamp pattern gets null from parseTimestamp and so yields the epoch
     * date.
     */
    public T parseValue(String source) {
      T value = source != null ? parser.apply(source) : defaultValue;
      return value != null ? value : defaultValue;
    }
  }

  public static final Option<String> NAME =
    new Option<>("name", Function.identity(), "unknown");
  public static final Option<GxVersionNumber> VERSION =
    new Option<>("version", GxVersionNumber::fromString, GxVersionNumber.UNDEFINED);
  public static final Option<String> NUMBER =
    new Option<>("number", Function.identity(), "local");
  public static final Option<String> COMMIT =
    new Option<>("commit", Function.identity(), "local");
  public static final Option<String> BUILDER =
    new Option<>("builder", Function.identity(), "idea");
  public static final Option<Date> TIME =
    new Option<>("time", GxComponentVersion::parseTimestamp, new Date(0L));
  public static final Option<GxVersionNumber> FORMAT =
    new Option<>("format", GxVersionNumber::fromString, GxVersionNumber.UNDEFINED);
  public static final Option<GxVersionNumber> MIN_FORMAT =
    new Option<>("min_format", GxVersionNumber::fromString, GxVersionNumber.UNDEFINED);
  public static final Option<GxVersionNumber> MAX_FORMAT =
    new Option<>("max_format", GxVersionNumber::fromString, GxVersionNumber.UNDEFINED);

  // The formats are only templates: each use works on a clone, as a DateFormat is not safe to share
  // between threads.
  private static final DateFormat PROPERTIES_TIMESTAMP_FORMAT =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
  private static final DateFormat QUALIFIER_TIMESTAMP_FORMAT =
    new SimpleDateFormat("yyyyMMddHHmmss'Z'");
  static {
    // Timestamps are read and written in GMT, which their trailing 'Z' marks, whatever the JVM
    // zone is.
    PROPERTIES_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT")));
    QUALIFIER_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone(ZoneId.of("GMT")));
  }

  private static final String PROPERTY_NAME_PREFIX = "build.";

  /**
   * Unparsed text per option, with null for absent keys; insertion order is the declaration order
   * NAME through MAX_FORMAT, which save and toProperties follow. Equality compares this map, so it
   * depends on the raw text, not on parsed values.
   */
  private final Map<Option<?>, String> rawData;

  @NotNull
  public static GxComponentVersion fromProperties(Properties properties) {
    return getVersion(option -> properties.getProperty(PROPERTY_NAME_PREFIX + option.getName()));
  }

  public static GxComponentVersion getVersion(Class<?> clazz) {
    Properties properties = findVersionProperties(clazz.getPackage().getName(),
        clazz.getClassLoader());
    return fromProperties(properties);
  }

  public static GxComponentVersion getVersion(String packageName) {
    Properties properties = findVersionProperties(packageName, GxComponentVersion.class.getClassLoader());
    return fromProperties(properties);
  }

  /**
   * The reader is called exactly once per option, and null results are stored as they are so that
   * get falls back to defaults later.
   */
  public static GxComponentVersion getVersion(Function<Option<?>, String> rawReader) {
    Map<Option<?>, String> rawData = new LinkedHashMap<>();
    rawData.put(NAME, rawReader.apply(NAME));
    rawData.put(VERSION, rawReader.apply(VERSION));
    rawData.put(NUMBER, rawReader.apply(NUMBER));
    rawData.put(COMMIT, rawReader.apply(COMMIT));
    rawData.put(BUILDER, rawReader.apply(BUILDER));
    rawData.put(TIME, rawReader.apply(TIME));
    rawData.put(FORMAT, rawReader.apply(FORMAT));
    rawData.put(MIN_FORMAT, rawReader.apply(MIN_FORMAT));
    rawData.put(MAX_FORMAT, rawReader.apply(MAX_FORMAT));
    return new GxComponentVersion(rawData);
  }

  private GxComponentVersion(Map<Option<?>, String> rawData) {
    this.rawData = rawData;
  }

  public <T> T get(Option<T> option) {
    T value = option.parseValue(rawData.get(option));
    // The identity check means only text that is absent or fails the pattern counts as missing; an
    // explicit "0.0.0" parses to a new instance and is kept.
    if (option == MIN_FORMAT && value == GxVersionNumber.UNDEFINED) {
      return (T) get(FORMAT);
    }
    // A missing upper bound is FORMAT with micro raised by one, e.g. format 2.1.3 gives 2.1.4,
    // while the raw text is still "2.1.3", so toString prints that.
    if (option == MAX_FORMAT && value == GxVersionNumber.UNDEFINED) {
      GxVersionNumber version = get(FORMAT);
      return (T) new GxVersionNumber(version.getMajor(), version.getMinor(),
          version.getMicro() + 1, version.isSnapshot(), version.toString());
    }
    return value;
  }

  public void save(BiConsumer<Option<?>, String> consumer) {
    rawData.forEach(consumer);
  }

  public String toVersionString() {
    GxVersionNumber version = get(VERSION);
    String abbreviatedCommit = get(COMMIT).substring(0, Math.min(7, get(COMMIT).length()));
    // E.g. version 1.2.0-SNAPSHOT, number 15, commit abcdef123456 gives
    // "1.2.0-SNAPSHOT-15.abcdef1"; with the default commit "local" the qualifier is TIME in
    // compact form, "19700101000000Z" when TIME is also absent.
    return String.format("%d.%d.%d%s-%s.%s", version.getMajor(), version.getMinor(), version.getMicro(),
        version.isSnapshot() ? "-SNAPSHOT" : "", get(NUMBER),
        "local".equals(abbreviatedCommit) ? ((DateFormat) QUALIFIER_TIMESTAMP_FORMAT.clone()).format(get(TIME)) : abbreviatedCommit);
  }

  public Properties toProperties() {
    Properties p = new Properties();
    // Absent keys are skipped because Properties rejects null values.
    rawData.forEach((k, v) -> {
      if (v != null) {
        p.put(PROPERTY_NAME_PREFIX + k.getName(), v);
      }
    });
    return p;
  }

  @Override
  public String toString() {
    return String.format("%s_%s", get(NAME), toVersionString());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GxComponentVersion that = (GxComponentVersion) o;
    return rawData.equals(that.rawData);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rawData);
  }

  @Override
  public int compareTo(@NotNull GxComponentVersion other) {
    return this.get(VERSION).compareTo(other.get(VERSION));
  }

  @NotNull
  private static Properties findVersionProperties(String packageName, ClassLoader classLoader) {
    while (packageName != null) {
      String propertiesPath = "META-INF/version/" + packageName + "/version.properties";
      try (InputStream propertiesStream = classLoader.getResourceAsStream(propertiesPath)) {
        if (propertiesStream != null) {
          Properties properties = new Properties();
          properties.load(propertiesStream);
          return properties;
        }
      } catch (IOException ignore) {
        // try the parent package
      }

      if (packageName.indexOf('.') < 0) {
        packageName = null;
      } else {
        packageName = packageName.substring(0, packageName.lastIndexOf('.'));
      }
    }
    return new Properties();
  }

  /**
   * Accepts the properties form first, then the compact qualifier form; null lets the option fall
   * back to its default.
   */
  private static Date parseTimestamp(String text) {
    try {
      return ((DateFormat) PROPERTIES_TIMESTAMP_FORMAT.clone()).parse(text);
    } catch (ParseException ignore) { }

    try {
      return ((DateFormat) QUALIFIER_TIMESTAMP_FORMAT.clone()).parse(text);
    } catch (ParseException ignore) { }

    return null;
  }
}
