/*
 * Two-way lookup between primitive classes and their wrapper classes, built once in the static
 * initializer. register adds each pair to both maps, which are then wrapped as unmodifiable. Each
 * conversion method returns its argument unchanged when it has no counterpart.
 */
package unnamed;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PrimitiveWrappers {

  public static final Map<Class<?>, Class<?>> primitiveToWrapper;
  public static final Map<Class<?>, Class<?>> wrapperToPrimitive;

  static {
    // A capacity of 16 holds the nine pairs under the default 0.75 load factor without resizing.
    Map<Class<?>, Class<?>> primToWrap = new HashMap<Class<?>, Class<?>>(16);
    Map<Class<?>, Class<?>> wrapToPrim = new HashMap<Class<?>, Class<?>>(16);

    register(primToWrap, wrapToPrim, boolean.class, Boolean.class);
    register(primToWrap, wrapToPrim, byte.class, Byte.class);
    register(primToWrap, wrapToPrim, char.class, Character.class);
    register(primToWrap, wrapToPrim, double.class, Double.class);
    register(primToWrap, wrapToPrim, float.class, Float.class);
    register(primToWrap, wrapToPrim, int.class, Integer.class);
    register(primToWrap, wrapToPrim, long.class, Long.class);
    register(primToWrap, wrapToPrim, short.class, Short.class);
    // void is paired with Void, so isPrimitive(void.class) is true and toWrapper(void.class) gives
    // Void.class.
    register(primToWrap, wrapToPrim, void.class, Void.class);

    primitiveToWrapper = Collections.unmodifiableMap(primToWrap);
    wrapperToPrimitive = Collections.unmodifiableMap(wrapToPrim);
  }

  public static void register(Map<Class<?>, Class<?>> primToWrap,
      Map<Class<?>, Class<?>> wrapToPrim, Class<?> prim, Class<?> wrap) {
    primToWrap.put(prim, wrap);
    wrapToPrim.put(wrap, prim);
  }

  /** Converts the specified primitive {@code type} to its corresponding wrapper type. */
  @SuppressWarnings("unchecked")
  public static <T> Class<T> toWrapper(Class<T> type) {
    Checks.checkNotNull(type);
    Class<?> wrapped = primitiveToWrapper.get(type);
    // For example, int.class becomes Integer.class, while String.class or Integer.class itself
    // comes back unchanged.
    return (wrapped == null) ? type : (Class<T>) wrapped;
  }

  /** Returns whether {@code type} is a primitive type. */
  public static boolean isPrimitive(Type type) {
    // Only the nine registered Class keys match; any other Type, such as a parameterized type,
    // gives false.
    return primitiveToWrapper.containsKey(type);
  }

  /** Converts the specified wrapper {@code type} to its corresponding primitive type. */
  @SuppressWarnings("unchecked")
  public static <T> Class<T> toPrimitive(Class<T> type) {
    Checks.checkNotNull(type);
    Class<?> unwrapped = wrapperToPrimitive.get(type);
    // For example, Integer.class becomes int.class, while String.class is returned as it is.
    return (unwrapped == null) ? type : (Class<T>) unwrapped;
  }
}
