/*
 * Stores typed values in one private SharedPreferences file, addressed by a Setting plus an
 * optional suffix, which the Setting turns into the storage key through _getKey. Each public
 * method is a thin wrapper: the plain form passes a null suffix and the V form passes the given
 * one. Both reach a private underscore method, which checks the Setting's declared class before it
 * reads or writes. Scalars go to native preference types and DateTime to epoch milliseconds;
 * lists, sets and JSON values are kept as strings. Collection elements pass through paired string
 * converters and are saved as a JSON array of strings, which is parsed back on read.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.dorrilin.common.util.Function;

import org.jetbrains.annotations.Contract;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class holds no instance state, only the shared preferences handle
 * and the converter functions below.
 */
@SuppressWarnings("unused")
public class SettingsManager {
  /**
   * Cap on the entries that both recent-list helpers keep. A sixth distinct value pushes the
   * oldest one out.
   */
  private static final int MAX_RECENT_STORAGE_SIZE = 5;
  /**
   * Opened once at class initialization, so PLApplication.getContext() must already return a
   * usable context the first time any member here is touched. Every key from every Setting and
   * suffix lives in this one file.
   */
  private static final SharedPreferences settings =
      PLApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE);

  /**
   * Parses one stored list element back to an Integer. A null element becomes 0, while text that
   * is not a decimal int makes Integer.parseInt throw NumberFormatException out of the getter.
   */
  private static final Function<String, Integer> STRING_TO_INT = new Function<String, Integer>() {
    @Nullable
    @Override
    public Integer apply(@Nullable String input) {
      return input != null ? Integer.parseInt(input) : 0;
    }
  };
  /**
   * Turns an Integer into the text stored inside the JSON array. It maps null to "0", so that
   * element reads back as 0 through STRING_TO_INT.
   */
  private static final Function<Integer, String> INT_TO_STRING = new Function<Integer, String>() {
    @Nullable
    @Override
    public String apply(@Nullable Integer input) {
      return input != null ? input.toString() : "0";
    }
  };

  /**
   * Long counterpart of STRING_TO_INT: null gives 0L and non-numeric text throws
   * NumberFormatException.
   */
  private static final Function<String, Long> STRING_TO_LONG = new Function<String, Long>() {
    @Nullable
    @Override
    public Long apply(@Nullable String input) {
      return input != null ? Long.parseLong(input) : 0L;
    }
  };
  /**
   * Writing side for long collections. A null element is stored as "0" and reads back as 0L.
   */
  private static final Function<Long, String> LONG_TO_STRING = new Function<Long, String>() {
    @Nullable
    @Override
    public String apply(@Nullable Long input) {
      return input != null ? input.toString() : "0";
    }
  };

  /**
   * Lets string collections share the same JSON-array storage path as the numeric ones, with no
   * conversion.
   */
  private static final Function<String, String> STRING_IDENTITY = new Function<String, String>() {
    @Nullable
    @Override
    public String apply(@Nullable String input) {
      return input;
    }
  };

  // Moves the value to the front of the recent list, keeping only the newest entries
  private static void _addRecentInteger(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Integer value) {
    // Copies the list into a LinkedList so both ends can be edited. Reading through
    // _getIntegerList also checks that the Setting is declared as a list of Integer.
    LinkedList<Integer> recent = PLUtil.newLinkedList(_getIntegerList(s, suffix));
    if (recent.contains(value)) {
      // Because value is typed Integer, this calls remove(Object) rather than remove(int index),
      // so it deletes the matching element, not the element at that position. Example: stored [3,
      // 7, 9] with value 7 gives [3, 9], then [7, 3, 9] after addFirst.
      recent.remove(value);
    }
    recent.addFirst(value);
    // One value is added per call, so this drops at most one element unless the stored list was
    // already longer than the cap. Example: five stored values plus a new one leaves the five
    // newest.
    while (recent.size() > MAX_RECENT_STORAGE_SIZE) {
      recent.removeLast();
    }
    // Writes straight through _setList, skipping the class checks of _setIntegerList because they
    // already ran on the read.
    _setList(s, suffix, recent, INT_TO_STRING);
  }

  /**
   * Long version of _addRecentInteger, with the same move-to-front step and cap. value is typed
   * Long, so remove again resolves to remove(Object).
   */
  private static void _addRecentLong(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Long value) {
    LinkedList<Long> recent = PLUtil.newLinkedList(_getLongList(s, suffix));
    if (recent.contains(value)) {
      recent.remove(value);
    }
    recent.addFirst(value);
    while (recent.size() > MAX_RECENT_STORAGE_SIZE) {
      recent.removeLast();
    }
    _setList(s, suffix, recent, LONG_TO_STRING);
  }

  private static void _delete(@NonNull final Setting s, @Nullable final Object suffix) {
    // Removes only the key for this Setting and suffix. Other suffixes of the same Setting stay
    // stored.
    settings.edit().remove(s._getKey(suffix)).apply();
  }

  private static boolean _exists(@NonNull final Setting s, @Nullable final Object suffix) {
    // True for any stored value, including the empty string that the JSON setters write for null.
    return settings.contains(s._getKey(suffix));
  }

  @Nullable
  private static Object _get(@NonNull final Setting s, @Nullable final Object suffix) {
    // Dispatches on the Setting's declared class. Only Boolean and Integer have a branch, read
    // with defaults false and 0, so a missing key cannot be told apart from a stored false or 0.
    Object o;
    if (s.klass.equals(Boolean.class)) {
      o = _getBoolean(s, suffix, false);
    } else if (s.klass.equals(Integer.class)) {
      o = _getInteger(s, suffix, 0);
    } else {
      // Any other declared class, such as Long or String, fails here rather than being read with
      // the wrong getter.
      throw new IllegalArgumentException(
          String.format(Locale.US, "Unimplemented setting class: %s", s.klass.getSimpleName()));
    }
    return o;
  }

  private static boolean _getBoolean(@NonNull final Setting s, @Nullable final Object suffix,
      final boolean defaultValue) {
    // The class check runs before the read, so a Setting of another type fails before any
    // preference is touched.
    s._verifyClass(Boolean.class);
    return settings.getBoolean(s._getKey(suffix), defaultValue);
  }

  @Nullable
  private static DateTime _getDateTime(@NonNull final Setting s, @Nullable final Object suffix,
      @Nullable final DateTime defaultValue) {
    s._verifyClass(DateTime.class);
    // A missing key reads as 0, and 0 counts as no value. A DateTime stored at exactly epoch
    // millisecond 0 therefore also comes back as defaultValue.
    final Long millis = settings.getLong(s._getKey(suffix), 0L);
    // Joda builds the DateTime in the default time zone, because _setDateTime keeps only the
    // millis and drops the saved value's zone.
    return millis != 0L ? new DateTime(millis) : defaultValue;
  }

  private static int _getInteger(@NonNull final Setting s, @Nullable final Object suffix,
      final int defaultValue) {
    s._verifyClass(Integer.class);
    return settings.getInt(s._getKey(suffix), defaultValue);
  }

  @NonNull
  private static List<Integer> _getIntegerList(@NonNull final Setting s,
      @Nullable final Object suffix) {
    // Both the container class and the element class are checked. A Setting declared as a list of
    // Long is rejected here even though the storage format is identical.
    s._verifyClass(List.class);
    s._verifySecondaryClass(Integer.class);
    return _getList(s, suffix, STRING_TO_INT);
  }

  @NonNull
  private static Set<Integer> _getIntegerSet(@NonNull final Setting s,
      @Nullable final Object suffix) {
    // Same two checks as the list getters, but with Set as the container class, so a list Setting
    // cannot be read as a set.
    s._verifyClass(Set.class);
    s._verifySecondaryClass(Integer.class);
    return _getSet(s, suffix, STRING_TO_INT);
  }

  @Nullable
  private static JSONArray _getJsonArray(@NonNull final Setting s, @Nullable final Object suffix) {
    s._verifyClass(JSONArray.class);
    final String serializedValue = settings.getString(s._getKey(suffix), null);
    JSONArray array = null;
    // A missing key, text rejected by PLUtil.validateString, or text org.json cannot parse all
    // give a null result. Parse errors are swallowed, so callers must handle null instead of
    // catching exceptions.
    if (PLUtil.validateString(serializedValue)) {
      try {
        array = new JSONArray(serializedValue);
      } catch (JSONException ignored) {
      }
    }
    return array;
  }

  @Nullable
  private static JSONObject _getJsonObject(@NonNull final Setting s,
      @Nullable final Object suffix) {
    s._verifyClass(JSONObject.class);
    final String serializedValue = settings.getString(s._getKey(suffix), null);
    JSONObject object = null;
    // Same null-on-missing-or-bad-text rule as _getJsonArray. The empty string that _setJsonObject
    // writes for null also reads back as null.
    if (PLUtil.validateString(serializedValue)) {
      try {
        object = new JSONObject(serializedValue);
      } catch (JSONException ignored) {
      }
    }
    return object;
  }

  @NonNull
  private static <T> List<T> _getList(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Function<String, T> parser) {
    // A missing key reads as "", which is not a JSON array, so it takes the fallback path below.
    // _getList itself checks no class; its callers do.
    final String storedValue = settings.getString(s._getKey(suffix), "");
    List<String> stringList;
    try {
      // Normal path: the setters store text such as ["1","2"], which parses here into the strings
      // "1" and "2" before the parser maps each one.
      final JSONArray stringArr = new JSONArray(storedValue);
      stringList = PLUtil.stringListFromJSONArray(stringArr);
    } catch (JSONException e) {
      // Any text that is not a JSON array, including the empty default, is handed to PLUtil.split
      // instead. Its pieces then go through the same parser.
      stringList = PLUtil.split(storedValue);
    }
    // Every string goes through parser, so one bad element fails the whole read with the parser's
    // exception.
    return PLUtil.map(stringList, parser);
  }

  private static long _getLong(@NonNull final Setting s, @Nullable final Object suffix,
      final long defaultValue) {
    s._verifyClass(Long.class);
    long l;
    try {
      // SharedPreferences.getLong throws ClassCastException when the key holds another type, while
      // a missing key just returns defaultValue.
      l = settings.getLong(s._getKey(suffix), defaultValue);
    } catch (Exception e) {
      // The value may have been stored as an int; read it that way instead
      l = settings.getInt(s._getKey(suffix), 0);
    }
    // If the key held an int, that value is widened to long. If it held some other type, getInt
    // throws as well and the exception leaves this method.
    return l;
  }

  @NonNull
  private static List<Long> _getLongList(@NonNull final Setting s, @Nullable final Object suffix) {
    // Accepts only Settings declared as a list of Long, which is what _addRecentLong relies on
    // when it reads through here.
    s._verifyClass(List.class);
    s._verifySecondaryClass(Long.class);
    return _getList(s, suffix, STRING_TO_LONG);
  }

  @NonNull
  private static Set<Long> _getLongSet(@NonNull final Setting s, @Nullable final Object suffix) {
    s._verifyClass(Set.class);
    s._verifySecondaryClass(Long.class);
    return _getSet(s, suffix, STRING_TO_LONG);
  }

  @NonNull
  private static <T> Set<T> _getSet(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Function<String, T> parser) {
    // Built from the parsed list, so duplicate elements collapse and the stored order is lost in
    // the result.
    return PLUtil.newHashSet(_getList(s, suffix, parser));
  }

  @Nullable
  private static String _getString(@NonNull final Setting s, @Nullable final Object suffix,
      @Nullable final String defaultValue) {
    s._verifyClass(String.class);
    // Returns defaultValue only when the key is missing. A stored empty string comes back as is.
    return settings.getString(s._getKey(suffix), defaultValue);
  }

  @NonNull
  private static List<String> _getStringList(@NonNull final Setting s,
      @Nullable final Object suffix) {
    s._verifyClass(List.class);
    s._verifySecondaryClass(String.class);
    return _getList(s, suffix, STRING_IDENTITY);
  }

  @NonNull
  private static Set<String> _getStringSet(@NonNull final Setting s,
      @Nullable final Object suffix) {
    s._verifyClass(Set.class);
    s._verifySecondaryClass(String.class);
    return _getSet(s, suffix, STRING_IDENTITY);
  }

  private static void _put(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Object value) {
    // Casts value to the declared class, so a value of another type throws ClassCastException. A
    // null value throws NullPointerException when it is unboxed for the typed setter.
    if (s.klass.equals(Boolean.class)) {
      _setBoolean(s, suffix, (Boolean) value);
    } else if (s.klass.equals(Integer.class)) {
      _setInteger(s, suffix, (Integer) value);
    } else {
      throw new IllegalArgumentException(
          String.format(Locale.US, "Unimplemented setting class: %s", s.klass.getSimpleName()));
    }
  }

  private static void _setBoolean(@NonNull final Setting s, @Nullable final Object suffix,
      final boolean value) {
    s._verifyClass(Boolean.class);
    // apply updates the in-memory map at once and writes to disk in the background, so a read
    // right after this call already sees the new value.
    settings.edit().putBoolean(s._getKey(suffix), value).apply();
  }

  private static void _setDateTime(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final DateTime value) {
    s._verifyClass(DateTime.class);
    // Only the instant in milliseconds is kept. See _getDateTime for how 0 is handled on the way
    // back.
    settings.edit().putLong(s._getKey(suffix), value.getMillis()).apply();
  }

  private static void _setInteger(@NonNull final Setting s, @Nullable final Object suffix,
      final int value) {
    s._verifyClass(Integer.class);
    settings.edit().putInt(s._getKey(suffix), value).apply();
  }

  private static void _setIntegerList(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final List<Integer> value) {
    // Element type is checked here, but _setList trusts it, so only this wrapper guards the stored
    // format.
    s._verifyClass(List.class);
    s._verifySecondaryClass(Integer.class);
    _setList(s, suffix, value, INT_TO_STRING);
  }

  private static void _setIntegerSet(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Set<Integer> value) {
    s._verifyClass(Set.class);
    s._verifySecondaryClass(Integer.class);
    _setSet(s, suffix, value, INT_TO_STRING);
  }

  private static void _setJsonArray(@NonNull final Setting s, @Nullable final Object suffix,
      @Nullable final JSONArray value) {
    s._verifyClass(JSONArray.class);
    if (value != null) {
      // toString gives compact JSON text, which _getJsonArray parses back.
      settings.edit().putString(s._getKey(suffix), value.toString()).apply();
    } else {
      // Null is stored as an empty string rather than removing the key, so exists still reports
      // true after null is set.
      settings.edit().putString(s._getKey(suffix), "").apply();
    }
  }

  private static void _setJsonObject(@NonNull final Setting s, @Nullable final Object suffix,
      @Nullable final JSONObject value) {
    s._verifyClass(JSONObject.class);
    if (value != null) {
      settings.edit().putString(s._getKey(suffix), value.toString()).apply();
    } else {
      settings.edit().putString(s._getKey(suffix), "").apply();
    }
  }

  private static <T> void _setList(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final List<T> value, @NonNull final Function<T, String> lexer) {
    // Each element becomes text through lexer. Example: [1, 2] with INT_TO_STRING gives "1" and
    // "2", stored as ["1","2"]; an empty list stores [].
    final List<String> stringList = PLUtil.map(value, lexer);
    final JSONArray stringArr = new JSONArray(stringList);
    final String storedValue = stringArr.toString();
    settings.edit().putString(s._getKey(suffix), storedValue).apply();
  }

  private static void _setLong(@NonNull final Setting s, @Nullable final Object suffix,
      final long value) {
    s._verifyClass(Long.class);
    settings.edit().putLong(s._getKey(suffix), value).apply();
  }

  private static void _setLongList(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final List<Long> value) {
    s._verifyClass(List.class);
    s._verifySecondaryClass(Long.class);
    _setList(s, suffix, value, LONG_TO_STRING);
  }

  private static void _setLongSet(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Set<Long> value) {
    s._verifyClass(Set.class);
    s._verifySecondaryClass(Long.class);
    _setSet(s, suffix, value, LONG_TO_STRING);
  }

  private static <T> void _setSet(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Set<T> value, @NonNull final Function<T, String> lexer) {
    // The mapped result is a Set, so elements whose converted strings match collapse into one. The
    // array order follows the set's iteration order.
    final Set<String> stringSet = PLUtil.map(value, lexer);
    final JSONArray stringArr = new JSONArray(stringSet);
    final String storedValue = stringArr.toString();
    settings.edit().putString(s._getKey(suffix), storedValue).apply();
  }

  private static void _setString(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final String value) {
    s._verifyClass(String.class);
    settings.edit().putString(s._getKey(suffix), value).apply();
  }

  private static void _setStringList(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final List<String> value) {
    s._verifyClass(List.class);
    s._verifySecondaryClass(String.class);
    _setList(s, suffix, value, STRING_IDENTITY);
  }

  private static void _setStringSet(@NonNull final Setting s, @Nullable final Object suffix,
      @NonNull final Set<String> value) {
    s._verifyClass(Set.class);
    s._verifySecondaryClass(String.class);
    _setSet(s, suffix, value, STRING_IDENTITY);
  }

  /**
   * Records value in the recent list under the unsuffixed key. The Setting must be declared as a
   * list of Integer, or the read inside fails.
   */
  public static void addRecentInteger(@NonNull final Setting s, @NonNull final Integer value) {
    _addRecentInteger(s, null, value);
  }

  /**
   * Same as addRecentInteger, but each suffix keeps its own independent recent list of up to five
   * values.
   */
  public static void addRecentIntegerV(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final Integer value) {
    _addRecentInteger(s, suffix, value);
  }

  public static void addRecentLong(@NonNull final Setting s, @NonNull final Long value) {
    _addRecentLong(s, null, value);
  }

  public static void addRecentLongV(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final Long value) {
    _addRecentLong(s, suffix, value);
  }

  public static void clearAllSettings() {
    // Clears every key in the shared file, so all settings under every suffix go, not just those
    // of one Setting.
    settings.edit().clear().apply();
  }

  public static void delete(@NonNull final Setting s) {
    _delete(s, null);
  }

  public static void deleteV(@NonNull final Setting s, @NonNull final Object suffix) {
    _delete(s, suffix);
  }

  public static boolean exists(@NonNull final Setting s) {
    return _exists(s, null);
  }

  public static boolean existsV(@NonNull final Setting s, @NonNull final Object suffix) {
    return _exists(s, suffix);
  }

  /**
   * Generic getter; only Boolean and Integer settings are supported.
   */
  @Nullable
  public static Object get(@NonNull final Setting s) {
    return _get(s, null);
  }

  /**
   * Generic getter; only Boolean and Integer settings are supported.
   */
  @Nullable
  public static Object get(@NonNull final Setting s, @NonNull final Object suffix) {
    return _get(s, suffix);
  }

  public static boolean getBoolean(@NonNull final Setting s, final boolean defaultValue) {
    return _getBoolean(s, null, defaultValue);
  }

  public static boolean getBooleanV(@NonNull final Setting s, @NonNull final Object suffix,
      final boolean defaultValue) {
    return _getBoolean(s, suffix, defaultValue);
  }

  /**
   * The contract holds because _getDateTime returns either a built DateTime or defaultValue
   * itself.
   */
  @Contract("_, !null -> !null")
  public static DateTime getDateTime(@NonNull final Setting s,
      @Nullable final DateTime defaultValue) {
    return _getDateTime(s, null, defaultValue);
  }

  @Nullable
  public static DateTime getDateTimeV(@NonNull final Setting s, @NonNull final Object suffix,
      @Nullable final DateTime defaultValue) {
    return _getDateTime(s, suffix, defaultValue);
  }

  public static int getInteger(@NonNull final Setting s, final int defaultValue) {
    return _getInteger(s, null, defaultValue);
  }

  @NonNull
  public static List<Integer> getIntegerList(@NonNull final Setting s) {
    return _getIntegerList(s, null);
  }

  @NonNull
  public static List<Integer> getIntegerListV(@NonNull final Setting s,
      @NonNull final Object suffix) {
    return _getIntegerList(s, suffix);
  }

  @NonNull
  public static Set<Integer> getIntegerSet(@NonNull final Setting s) {
    return _getIntegerSet(s, null);
  }

  @NonNull
  public static Set<Integer> getIntegerSetV(@NonNull final Setting s,
      @NonNull final Object suffix) {
    return _getIntegerSet(s, suffix);
  }

  public static int getIntegerV(@NonNull final Setting s, @NonNull final Object suffix,
      final int defaultValue) {
    return _getInteger(s, suffix, defaultValue);
  }

  @Nullable
  public static JSONArray getJsonArray(@NonNull final Setting s) {
    return _getJsonArray(s, null);
  }

  @Nullable
  public static JSONArray getJsonArrayV(@NonNull final Setting s, @NonNull final Object suffix) {
    return _getJsonArray(s, suffix);
  }

  @Nullable
  public static JSONObject getJsonObject(@NonNull final Setting s) {
    return _getJsonObject(s, null);
  }

  @Nullable
  public static JSONObject getJsonObjectV(@NonNull final Setting s, @NonNull final Object suffix) {
    return _getJsonObject(s, suffix);
  }

  /**
   * Also reads a value that was stored as an int, through the fallback in _getLong.
   */
  public static long getLong(@NonNull final Setting s, final long defaultValue) {
    return _getLong(s, null, defaultValue);
  }

  @NonNull
  public static List<Long> getLongList(@NonNull final Setting s) {
    return _getLongList(s, null);
  }

  @NonNull
  public static List<Long> getLongListV(@NonNull final Setting s, @NonNull final Object suffix) {
    return _getLongList(s, suffix);
  }

  @NonNull
  public static Set<Long> getLongSet(@NonNull final Setting s) {
    return _getLongSet(s, null);
  }

  @NonNull
  public static Set<Long> getLongSetV(@NonNull final Setting s, @NonNull final Object suffix) {
    return _getLongSet(s, suffix);
  }

  public static long getLongV(@NonNull final Setting s, @NonNull final Object suffix,
      final long defaultValue) {
    return _getLong(s, suffix, defaultValue);
  }

  @Nullable
  @Contract("_, !null -> !null")
  public static String getString(@NonNull final Setting s, @Nullable final String defaultValue) {
    return _getString(s, null, defaultValue);
  }

  @NonNull
  public static List<String> getStringList(@NonNull final Setting s) {
    return _getStringList(s, null);
  }

  @NonNull
  public static Set<String> getStringSet(@NonNull final Setting s) {
    // Reads the JSON-array text written by setStringSet, not a native preference string set, so
    // the two storage forms are not interchangeable.
    return _getStringSet(s, null);
  }

  @Nullable
  public static String getStringV(@NonNull final Setting s, @NonNull final Object suffix,
      @Nullable final String defaultValue) {
    return _getString(s, suffix, defaultValue);
  }

  /**
   * Generic setter; only Boolean and Integer settings are supported.
   */
  public static void put(@NonNull final Setting s, @NonNull final Object value) {
    _put(s, null, value);
  }

  /**
   * Generic setter; only Boolean and Integer settings are supported.
   */
  public static void put(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final Object value) {
    _put(s, suffix, value);
  }

  public static void setBoolean(@NonNull final Setting s, final boolean value) {
    _setBoolean(s, null, value);
  }

  public static void setBooleanV(@NonNull final Setting s, @NonNull final Object suffix,
      final boolean value) {
    _setBoolean(s, suffix, value);
  }

  public static void setDateTime(@NonNull final Setting s, @NonNull final DateTime value) {
    _setDateTime(s, null, value);
  }

  public static void setDateTimeV(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final DateTime value) {
    _setDateTime(s, suffix, value);
  }

  public static void setInteger(@NonNull final Setting s, final int value) {
    _setInteger(s, null, value);
  }

  /**
   * The whole list replaces the stored one, keeping order and duplicates.
   */
  public static void setIntegerList(@NonNull final Setting s, @NonNull final List<Integer> value) {
    _setIntegerList(s, null, value);
  }

  public static void setIntegerListV(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final List<Integer> value) {
    _setIntegerList(s, suffix, value);
  }

  /**
   * Stored as a JSON array in the set's iteration order. Reading back gives a new set without that
   * order.
   */
  public static void setIntegerSet(@NonNull final Setting s, @NonNull final Set<Integer> value) {
    _setIntegerSet(s, null, value);
  }

  public static void setIntegerSetV(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final Set<Integer> value) {
    _setIntegerSet(s, suffix, value);
  }

  public static void setIntegerV(@NonNull final Setting s, @NonNull final Object suffix,
      final int value) {
    _setInteger(s, suffix, value);
  }

  /**
   * Passing null stores an empty string, which reads back as null.
   */
  public static void setJsonArray(@NonNull final Setting s, @Nullable final JSONArray value) {
    _setJsonArray(s, null, value);
  }

  public static void setJsonArrayV(@NonNull final Setting s, @NonNull final Object suffix,
      @Nullable final JSONArray value) {
    _setJsonArray(s, suffix, value);
  }

  public static void setJsonObject(@NonNull final Setting s, @Nullable final JSONObject value) {
    _setJsonObject(s, null, value);
  }

  public static void setJsonObjectV(@NonNull final Setting s, @NonNull final Object suffix,
      @Nullable final JSONObject value) {
    _setJsonObject(s, suffix, value);
  }

  /**
   * Writes a native long, which getLong reads directly without its int fallback.
   */
  public static void setLong(@NonNull final Setting s, final long value) {
    _setLong(s, null, value);
  }

  public static void setLongList(@NonNull final Setting s, @NonNull final List<Long> value) {
    _setLongList(s, null, value);
  }

  public static void setLongListV(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final List<Long> value) {
    _setLongList(s, suffix, value);
  }

  public static void setLongSet(@NonNull final Setting s, @NonNull final Set<Long> value) {
    _setLongSet(s, null, value);
  }

  public static void setLongSetV(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final Set<Long> value) {
    _setLongSet(s, suffix, value);
  }

  public static void setLongV(@NonNull final Setting s, @NonNull final Object suffix,
      final long value) {
    _setLong(s, suffix, value);
  }

  public static void setString(@NonNull final Setting s, @NonNull final String value) {
    _setString(s, null, value);
  }

  public static void setStringList(@NonNull final Setting s, @NonNull final List<String> value) {
    _setStringList(s, null, value);
  }

  public static void setStringSet(@NonNull final Setting s, @NonNull final Set<String> value) {
    _setStringSet(s, null, value);
  }

  public static void setStringV(@NonNull final Setting s, @NonNull final Object suffix,
      @NonNull final String value) {
    _setString(s, suffix, value);
  }
}
