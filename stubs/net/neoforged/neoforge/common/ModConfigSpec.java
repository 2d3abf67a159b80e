/*
 * Stand-in for NeoForge's ModConfigSpec, backed by the served night-config TOML library: the
 * builder records each value's path, default, range or validator and comment; load reads the file,
 * puts the default in place of a missing or invalid entry and writes the file back. A value read
 * before its file is loaded throws IllegalStateException, as NeoForge's does.
 */
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        this.values.forEach(value -> value.spec = this);
    }

    @Override
    public synchronized void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("Cannot create config folder for " + file, exception);
        }
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build();
        loaded.load();
        for (ConfigValue<?> value : values) {
            Object raw = loaded.get(value.path);
            if (raw == null || !value.validator.test(raw)) loaded.set(value.path, value.storedDefault());
            if (value.comment != null) loaded.setComment(value.path, value.comment);
        }
        loaded.save();
        if (config != null) config.close();
        config = loaded;
    }

    private synchronized CommentedFileConfig loaded() {
        if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return config;
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /**
         * A dotted name stays one section key here, where NeoForge splits it at the dots into
         * nested sections.
         */
        public Builder push(String section) { current.add(section); return this; }
        public Builder pop() { current.remove(current.size() - 1); return this; }
        public Builder comment(String... lines) { comment = String.join("\n", lines); return this; }

        private <T, V extends ConfigValue<T>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        /**
         * Names are used whole, so "a.b" is a single key; NeoForge would read it as section a,
         * entry b.
         */
        private List<String> path(String name) {
            List<String> path = new ArrayList<>(current);
            path.add(name);
            return path;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(path(name), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                                                                     Supplier<T> newElement, Predicate<Object> elementValidator) {
            Predicate<Object> valid = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<List<? extends T>>(path(name), defaultValue, valid, raw -> {
                @SuppressWarnings("unchecked")
                List<? extends T> list = List.copyOf((List<T>) raw);
                return list;
            }));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final Predicate<Object> validator;
        private final Function<Object, T> reader;
        String comment;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, Function<Object, T> reader) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.reader = reader;
        }

        Object store(T value) { return value; }

        Object storedDefault() { return store(defaultValue); }

        @Override
        public T get() {
            Object raw = spec.loaded().get(path);
            return raw != null && validator.test(raw) ? reader.apply(raw) : defaultValue;
        }

        public void set(T value) { spec.loaded().set(path, store(value)); }

        public void save() { spec.loaded().save(); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean, raw -> (Boolean) raw);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            // An out-of-range number is replaced by the default here, where NeoForge clamps it to
            // the nearest bound; with range 0 to 1 and default 0.5, a stored 3.0 becomes 0.5 here
            // but 1.0 in NeoForge.
            super(path, defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max, raw -> ((Number) raw).doubleValue());
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, E defaultValue) {
            super(path, defaultValue, raw -> parse(defaultValue.getDeclaringClass(), raw) != null,
                    raw -> parse(defaultValue.getDeclaringClass(), raw));
        }

        @Override Object store(E value) { return value.name(); }

        private static <E extends Enum<E>> E parse(Class<E> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(String.valueOf(raw))) return constant;
            }
            return null;
        }
    }
}
