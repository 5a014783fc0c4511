/*
 * Maps byte type ids to Var classes in both directions, in static maps shared by the whole JVM.
 * Writing looks up a var's id by its exact class. Reading creates a new instance by id through the
 * no-argument constructor and lets it read itself. Both sides therefore need the same
 * registrations.
 */
package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of var types by their byte id.
 */
public final class VarTypeDesk {

    private static final Map<Byte, Class<? extends Var<?>>> classById = new HashMap<>();
    private static final Map<Class<?>, Byte> idByClass = new HashMap<>();

    private VarTypeDesk() {}

    public static void registerType(byte typeId, Class<? extends Var<?>> clazz) {
        // A later call with the same id replaces the class, but the earlier class keeps its id in
        // idByClass.
        classById.put(typeId, clazz);
        idByClass.put(clazz, typeId);
    }

    @SuppressWarnings("unchecked")
    public static void registerType(byte typeId, String className, ClassLoader classLoader)
            throws ClassNotFoundException {
        // The class is initialized when it is loaded, and classes that aren't Vars are refused.
        Class<?> clazz = Class.forName(className.trim(), true, classLoader);
        if (!Var.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException(className + " is no " + Var.class.getName());
        }
        registerType(typeId, (Class<? extends Var<?>>) clazz);
    }

    public static byte typeIdOf(Class<?> clazz) {
        Byte typeId = idByClass.get(clazz);
        if (null == typeId) {
            throw new IllegalArgumentException("VarType not registered: " + clazz.getName());
        }
        return typeId;
    }

    public static Var<?> newInstanceOf(byte typeId) {
        Class<? extends Var<?>> clazz = classById.get(typeId);
        if (null == clazz) {
            throw new IllegalArgumentException("Unknown VarType " + typeId);
        }
        try {
            // Needs an accessible no-argument constructor; reflection failures are wrapped in
            // RuntimeException.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a flag byte, then, if the var is not null, its type id and the var. */
    public static void writeTypedVar(Var<?> var, OutStream outStream) {
        outStream.writeByte(null == var ? (byte) 0 : (byte) 1);
        if (var != null) {
            // The lookup uses the exact runtime class, so a subclass needs its own registration.
            outStream.writeByte(typeIdOf(var.getClass()));
            var.writeToStream(outStream);
        }
    }

    /** @return what writeTypedVar wrote, null included */
    public static Var<?> readTypedVar(InStream inStream) {
        // Any nonzero flag means a var follows.
        if (0 == inStream.readByte()) return null;
        Var<?> var = newInstanceOf(inStream.readByte());
        var.readFromStream(inStream);
        return var;
    }
}
