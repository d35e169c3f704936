// Stand-in for the Paper server API (org.bukkit.persistence), written from DalsalioHUD's calls.
package org.bukkit.persistence;

public interface PersistentDataType<T, Z> {
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<T> getPrimitiveType();

    Class<Z> getComplexType();

    /**
     * Lacks Bukkit's toPrimitive and fromPrimitive conversions.
     */
    class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> primitiveType;

        PrimitivePersistentDataType(Class<T> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public Class<T> getComplexType() {
            return primitiveType;
        }
    }
}
