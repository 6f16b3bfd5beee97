// Stand-in for the platform's ReflectionHelper: writes a field of an object, private or final ones included.
package fr.belmerix.gind.commons.utils.lang.reflect;

import java.lang.reflect.Field;

public class ReflectionHelper {

    public static void setFieldValue(Object target, Field field, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(target, value);
    }
}
