/*
 * Stand-in for the maker's size agent. No instrumentation agent is loaded here, so both
 * implementations estimate by walking the fields of the object graph: 16 bytes of header per
 * object, 8 per reference, the primitives' own widths; fields marked @NoSize are skipped, and the
 * contents of JDK collections whose fields cannot be opened are walked through their elements.
 */
package beldetia.agent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class SizeInfoFactory {

    private static final int HEADER = 16;
    private static final int REFERENCE = 8;

    public ObjectSizeInfo<Object> getBestImplementationUCanget() {
        return getCalculatedOnly();
    }

    public ObjectSizeInfo<Object> getCalculatedOnly() {
        return new ObjectSizeInfo<Object>() {
            @Override
            public long deepSizeOf(Object object) {
                return calculate(object);
            }
        };
    }

    private static long calculate(Object root) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Object> todo = new LinkedList<>();
        todo.push(root);
        long size = 0;
        while (!todo.isEmpty()) {
            Object o = todo.pop();
            if (o == null || !seen.add(o)) {
                continue;
            }
            Class<?> c = o.getClass();
            if (c.isArray()) {
                int length = Array.getLength(o);
                Class<?> component = c.getComponentType();
                size += HEADER + (long) length * width(component);
                if (!component.isPrimitive()) {
                    for (int i = 0; i < length; i++) {
                        todo.push(Array.get(o, i));
                    }
                }
                continue;
            }
            size += HEADER;
            boolean opened = true;
            for (; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    size += width(f.getType());
                    if (f.getType().isPrimitive() || f.isAnnotationPresent(NoSize.class)) {
                        continue;
                    }
                    if (!f.trySetAccessible()) {
                        opened = false;
                        continue;
                    }
                    try {
                        todo.push(f.get(o));
                    } catch (IllegalAccessException e) {
                        opened = false;
                    }
                }
            }
            if (!opened && o instanceof Collection) {
                for (Object element : (Collection<?>) o) {
                    todo.push(element);
                }
            } else if (!opened && o instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                    todo.push(entry.getKey());
                    todo.push(entry.getValue());
                }
            }
        }
        return size;
    }

    private static int width(Class<?> type) {
        if (type == long.class || type == double.class) {
            return 8;
        } else if (type == int.class || type == float.class) {
            return 4;
        } else if (type == short.class || type == char.class) {
            return 2;
        } else if (type == byte.class || type == boolean.class) {
            return 1;
        }
        return REFERENCE;
    }
}
