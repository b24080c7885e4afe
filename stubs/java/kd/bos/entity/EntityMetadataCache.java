// Stand-in of the host platform: entity and form metadata, read from plain JSON files on the
// classpath (metadata/<key>.json): caption, billno, fields (key, type, caption, entity), entries
// nesting entries, operations (plug-ins, validators), controls and plug-ins of forms.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.LargeTextProp;

public class EntityMetadataCache {

    private static final Map<String, JsonNode> METADATA = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String key) {
        return TYPES.computeIfAbsent(key, k -> {
            JsonNode meta = getMetadata(k);
            String caption = meta.path("caption").asText(k);
            MainEntityType type = meta.has("billno") ? new BillEntityType(k, caption, meta.get("billno").asText())
                : new MainEntityType(k, caption);
            addProperties(type, meta);
            return type;
        });
    }

    /** Host side: the whole metadata of an entity or form. */
    public static JsonNode getMetadata(String key) {
        return METADATA.computeIfAbsent(key, k -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + k + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + k);
                }
                return new ObjectMapper().readTree(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void addProperties(EntityType type, JsonNode meta) {
        if (!meta.path("fields").findValuesAsText("key").contains("id")) {
            type.getProperties().add(new DynamicProperty("id", "long", "ID", type));
        }
        for (JsonNode field : meta.path("fields")) {
            String key = field.get("key").asText();
            String fieldType = field.path("type").asText("text");
            String caption = field.path("caption").asText(key);
            if ("largetext".equals(fieldType)) {
                type.getProperties().add(new LargeTextProp(key, caption, type));
                type.getProperties().add(new DynamicProperty(key + "_tag", "text", caption, type));
            } else {
                type.getProperties().add(new DynamicProperty(key, fieldType, caption, type));
            }
        }
        for (JsonNode entry : meta.path("entries")) {
            String key = entry.get("key").asText();
            String caption = entry.path("caption").asText(key);
            EntryType entryType = type instanceof EntryType ? new SubEntryType(key, caption, type)
                : new EntryType(key, caption, type);
            addProperties(entryType, entry);
            type.getProperties().add(new DynamicCollectionProperty(key, caption, type, entryType));
        }
    }
}
