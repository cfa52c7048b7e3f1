// Part of the host stand-in, not the platform: reads a form's view file forms/<formId>.properties.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class ViewMeta {

    private static final Map<String, ViewMeta> CACHE = new HashMap<>();

    public final String formId;
    public final String type;
    public final String entity;
    public final List<String> plugins;
    public final List<String> columns;
    public final Map<String, String> refs = new LinkedHashMap<>();
    public final Map<String, String> mrefs = new LinkedHashMap<>();
    /** field -> entry that holds it. */
    public final Map<String, String> entryOfField = new LinkedHashMap<>();
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** field -> value a new record starts with. */
    public final Map<String, String> defaults = new LinkedHashMap<>();
    /** field -> the type of its values ("int" or "decimal", view file keys fields.int and fields.decimal). */
    public final Map<String, String> types = new LinkedHashMap<>();
    public final Properties raw;

    private ViewMeta(String formId, Properties p) {
        this.formId = formId;
        this.raw = p;
        this.type = p.getProperty("type", "form").trim();
        String base = formId.endsWith(".list") ? formId.substring(0, formId.length() - 5) : formId;
        this.entity = p.getProperty("entity", base).trim();
        this.plugins = split(p.getProperty("plugins"));
        this.columns = split(p.getProperty("columns"));
        for (String key : p.stringPropertyNames()) {
            String value = p.getProperty(key).trim();
            if (key.startsWith("ref.")) {
                refs.put(key.substring(4), value);
            } else if (key.startsWith("mref.")) {
                mrefs.put(key.substring(5), value);
            } else if (key.startsWith("default.")) {
                defaults.put(key.substring(8), value);
            } else if (key.startsWith("fields.")) {
                for (String field : split(value)) {
                    types.put(field, key.substring(7));
                }
            } else if (key.startsWith("control.")) {
                controls.put(key.substring(8), value);
            } else if (key.startsWith("entry.")) {
                for (String field : split(value)) {
                    entryOfField.put(field, key.substring(6));
                }
            }
        }
    }

    static List<String> split(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The view of a form id, or null when it has no view file. */
    public static synchronized ViewMeta of(String formId) {
        if (formId == null) {
            return null;
        }
        if (CACHE.containsKey(formId)) {
            return CACHE.get(formId);
        }
        ViewMeta meta = null;
        try (InputStream in = ViewMeta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                meta = new ViewMeta(formId, p);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        CACHE.put(formId, meta);
        return meta;
    }

    /** The type ("int", "decimal") of a field of an entity, or null. */
    public static String fieldType(String entity, String field) {
        ViewMeta meta = of(entity);
        return meta == null ? null : meta.types.get(field);
    }

    /** The entity a reference field of this entity points to, or null. */
    public static String refTarget(String entity, String field) {
        ViewMeta meta = of(entity);
        if (meta == null) {
            return null;
        }
        String target = meta.refs.get(field);
        return target != null ? target : meta.mrefs.get(field);
    }
}
