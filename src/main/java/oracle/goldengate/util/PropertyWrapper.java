package oracle.goldengate.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets properties on a bean through its public one-argument setters: the key
 * "fooBar" calls <code>setFooBar(..)</code> with the value converted to the
 * setter's parameter type. Of overloaded setters, the String one is preferred,
 * then the others in declaration order. Values convert to String, primitives
 * and their wrappers, enums (by constant name) and types with a public static
 * <code>valueOf(String)</code> or a public String constructor.
 */
public class PropertyWrapper {
  private static final Logger logger = LoggerFactory.getLogger(PropertyWrapper.class);

  /** How properties that do not match the bean are treated. */
  public enum TypeCheck {
    /** An unknown property, or a value no setter can take, throws a ConfigException. */
    STRICT
  }

  /** Marks a value that cannot be converted. */
  private static final Object NO_VALUE = new Object();

  private final Object bean;
  private final TypeCheck typeCheck;

  /**
   * @param bean the object whose setters are called
   * @param typeCheck how non-matching properties are treated
   */
  public PropertyWrapper(Object bean, TypeCheck typeCheck) {
    this.bean = bean;
    this.typeCheck = typeCheck;
  }

  /**
   * Sets each property of the map on the bean. For {@link Properties}, keys
   * found only in its defaults are included.
   *
   * @param props property names and values
   * @throws ConfigException if a property is unknown or its value cannot be
   *           converted
   */
  public void setProperties(Map<?, ?> props) {
    for (Map.Entry<String, Object> e : entries(props).entrySet()) {
      setProperty(e.getKey(), e.getValue());
    }
  }

  /**
   * Sets the properties whose keys start with the prefix, named by the rest
   * of the key after the prefix and a following '.'. For the prefix
   * "gg.handler.h1", "gg.handler.h1.mode" sets "mode". Keys whose rest still
   * contains a '.', such as "gg.handler.h1.format.x", are left for nested
   * objects, and keys that continue the prefix's last name, such as
   * "gg.handler.h10.mode", belong to another prefix and are skipped.
   *
   * @param props property names and values
   * @param prefix the prefix of the keys to set
   * @throws ConfigException if a property is unknown or its value cannot be
   *           converted
   */
  public void setProperties(Map<?, ?> props, String prefix) {
    for (Map.Entry<String, Object> e : entries(props).entrySet()) {
      final String key = e.getKey();
      if (!key.startsWith(prefix)) {
        continue;
      }
      String name = key.substring(prefix.length());
      // With prefix "gg.handler.h1", "gg.handler.h1.mode" leaves ".mode" and sets "mode".
      if (name.startsWith(".")) {
        name = name.substring(1);
      } else if (!prefix.isEmpty() && !prefix.endsWith(".")) {
        // "gg.handler.h10.mode" leaves "0.mode", which continues the prefix's name and is skipped.
        // With a prefix ending in '.', or an empty prefix, the rest is taken as is.
        continue;
      }
      // A key equal to the prefix leaves an empty name and is skipped like a nested one.
      if (name.isEmpty() || name.contains(".")) {
        logger.debug("Not setting property on {}: {}", bean.getClass().getSimpleName(), key);
        continue;
      }
      setProperty(name, e.getValue());
    }
  }

  private static Map<String, Object> entries(Map<?, ?> props) {
    final Map<String, Object> m = new LinkedHashMap<>();
    if (props instanceof Properties) {
      final Properties p = (Properties) props;
      // Sorted, so setters run in alphabetical key order, not file order. stringPropertyNames
      // includes the defaults and only String keys and values.
      for (String k : new TreeSet<>(p.stringPropertyNames())) {
        m.put(k, p.getProperty(k));
      }
    } else {
      for (Map.Entry<?, ?> e : props.entrySet()) {
        // Other maps keep their own iteration order, with keys turned into text by String.valueOf.
        m.put(String.valueOf(e.getKey()), e.getValue());
      }
    }
    return m;
  }

  private void setProperty(String name, Object value) {
    // "fooBar" looks up setFooBar. The rest of the name keeps its case.
    final String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    final List<Method> candidates = new ArrayList<>();
    for (Method m : bean.getClass().getMethods()) {
      // getMethods lists only public methods, inherited ones included. Static setters are
      // excluded.
      if (m.getName().equals(setter) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
        if (m.getParameterTypes()[0] == String.class) {
          // String setters go first, so a text value reaches them unconverted.
          candidates.add(0, m);
        } else {
          candidates.add(m);
        }
      }
    }
    final String cls = bean.getClass().getName();
    if (candidates.isEmpty()) {
      throw new ConfigException("Unknown property '" + name + "' for " + cls + " (" + typeCheck + "): no public method " + setter + "(..)");
    }
    for (Method m : candidates) {
      // The first candidate that can take the value wins. The others are tried only when
      // conversion fails.
      final Object arg = convert(value, m.getParameterTypes()[0]);
      if (arg == NO_VALUE) {
        continue;
      }
      try {
        // An exception thrown by the setter itself stops here. No other candidate is tried.
        m.invoke(bean, arg);
        logger.debug("Set property {}='{}' on {}", name, value, cls);
        return;
      } catch (InvocationTargetException e) {
        throw new ConfigException("Unable to set property '" + name + "'='" + value + "' on " + cls + ": " + e.getCause(), e.getCause());
      } catch (IllegalAccessException e) {
        throw new ConfigException("Unable to set property '" + name + "' on " + cls + ": " + e, e);
      }
    }
    throw new ConfigException("Invalid value for property '" + name + "' of " + cls + " (" + typeCheck + "): '" + value
        + "' cannot be converted to the type of " + setter + "(..)");
  }

  /**
   * @return the value converted to the type, or NO_VALUE
   */
  private static Object convert(Object value, Class<?> type) {
    // A primitive parameter is converted through its wrapper, e.g. int through Integer.valueOf.
    final Class<?> boxed = ClassUtils.primitiveToWrapper(type);
    if (value == null) {
      // Null cannot be passed to a primitive parameter, so only object setters accept it.
      return type.isPrimitive() ? NO_VALUE : null;
    }
    // A value already of the parameter type is passed as is.
    if (boxed.isInstance(value)) {
      return value;
    }
    final String s = value.toString().trim();
    try {
      if (boxed == Boolean.class) {
        // Only "true" and "false" in any case are accepted. "yes" or "1" are rejected rather than
        // read as false, as Boolean.valueOf would.
        return s.equalsIgnoreCase("true") ? Boolean.TRUE : s.equalsIgnoreCase("false") ? Boolean.FALSE : NO_VALUE;
      }
      if (boxed == Character.class) {
        return s.length() == 1 ? s.charAt(0) : NO_VALUE;
      }
      if (type.isEnum()) {
        for (Object c : type.getEnumConstants()) {
          // Enum names must match exactly, case included.
          if (((Enum<?>) c).name().equals(s)) {
            return c;
          }
        }
        return NO_VALUE;
      }
      try {
        final Method valueOf = boxed.getMethod("valueOf", String.class);
        // A non-static valueOf cannot be invoked without an instance, and a valueOf returning
        // another type cannot be passed to this setter.
        if (Modifier.isStatic(valueOf.getModifiers()) && boxed.isAssignableFrom(valueOf.getReturnType())) {
          return valueOf.invoke(null, s);
        }
      } catch (NoSuchMethodException e) {
        // no valueOf(String); try a String constructor
      }
      return boxed.getConstructor(String.class).newInstance(value.toString());
    } catch (ReflectiveOperationException | RuntimeException e) {
      // Any conversion failure, including one thrown by valueOf or the constructor, marks the
      // value unconvertible, so the next candidate is tried.
      return NO_VALUE;
    }
  }
}
