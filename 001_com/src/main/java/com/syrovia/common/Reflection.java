/*
 * Reflection helpers that read fields and call methods whatever their access modifiers. findField
 * and findMethod search a class and then each superclass, making the member accessible. The
 * getters and invokeMethod turn failures into false or null instead of exceptions.
 */
package com.syrovia.common;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class Reflection {
    private static Logger logger = Logger.getLogger("DzClass");

    private static Field findField(Class<?> requiredType, String name) {
        // The search stops at the first declaring class, so a subclass field hides a same-named
        // superclass field; interfaces are not visited.
        for (Class<?> type = requiredType; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                if (field == null) continue;
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // Ignore
            } catch (Exception ex) {
                // Ignore
            }
        }

        return null;
    }

    public static boolean getBoolean(Object target, String name) {
        return getBooleanField(null, target, name, false);
    }

    private static boolean getBooleanField(Class<?> ownerType, Object target, String name, boolean resultOnFailed) {
        // The runtime class of target takes precedence; the public wrappers pass no owner type, so
        // a null target yields false.
        if (target != null) ownerType = target.getClass();
        if (ownerType == null) return false;

        Field field = findField(ownerType, name);
        if (field != null) {
            try {
                // getBoolean throws for a field of another type, such as an int, so that case also
                // returns false.
                return field.getBoolean(target);
            } catch (Throwable t) {
                return false;
            }
        }

        return false;
    }

    public static Object getField(Object target, String name) {
        return getFieldValue(null, target, name, null);
    }

    private static Object getFieldValue(Class<?> ownerType, Object target, String name, Object resultOnFailed) {
        if (target != null) ownerType = target.getClass();
        if (ownerType == null) return null;

        Field field = findField(ownerType, name);
        if (field != null) {
            try {
                // Primitive fields come back boxed, so an int field is returned as an Integer.
                return field.get(target);
            } catch (Throwable t) {
                return null;
            }
        }

        return null;
    }

    public static Method findMethod(Class<?> type, String name, Class<?>... argumentTypes) {
        for (; type != null; type = type.getSuperclass()) {
            try {
                // Parameter types must match the declaration exactly; a method taking Object is
                // not found when String.class is passed.
                Method method = type.getDeclaredMethod(name, argumentTypes);
                if (method == null) continue;
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ex) {
                // Ignore
            } catch (Exception ex) {
                // Ignore
            }
        }

        return null;
    }

    /**
     * Only the three listed exceptions are caught and logged; a NullPointerException for a null
     * target on an instance method reaches the caller. A null result cannot be told apart from a
     * method that returned null or was void.
     */
    public static Object invokeMethod(Method method, Object target, Object... arguments) {
        if (method == null) return null;

        Object ret = null;
        try {
            ret = method.invoke(target, arguments);
        } catch (IllegalArgumentException ex) {
            logger.errorf("DzClass.invokeMethod(%s, %s, ..) failed for IllegalArgumentException %s", method.getName(), target, ex.toString());
            ret = null;
        } catch (IllegalAccessException ex) {
            logger.errorf("DzClass.invokeMethod(%s, %s, ..) failed for IllegalAccessException %s", method.getName(), target, ex.toString());
            ret = null;
        } catch (InvocationTargetException ex) {
            logger.errorf("DzClass.invokeMethod(%s, %s, ..) failed for InvocationTargetException %s", method.getName(), target, ex.toString());
            ret = null;
        }

        return ret;
    }
}
