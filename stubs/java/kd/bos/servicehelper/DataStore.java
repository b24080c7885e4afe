// Stand-in of the host platform: the one in-memory store behind the query, load and save helpers.
// It keeps copies, so an object loaded from it changes the store only when saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new HashMap<>();

    /** Host side: forgets every stored object. */
    public static synchronized void reset() {
        ENTITIES.clear();
    }

    /** Gives new headers and rows (id 0) new ids in the object passed, and stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        ENTITIES.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
            .put(String.valueOf(obj.getPkValue()), obj.copy());
    }

    static synchronized DynamicObject get(Object pk, String entityName) {
        return ENTITIES.getOrDefault(entityName, new HashMap<>()).get(String.valueOf(pk));
    }

    /** The stored headers that pass every filter, in the order they were first saved. */
    static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : ENTITIES.getOrDefault(entityName, new HashMap<>()).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj))) {
                found.add(obj);
            }
        }
        return found;
    }

    private static void assignIds(DynamicObject obj) {
        if (Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof ICollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection)obj.get(prop.getName())) {
                    assignIds(row);
                }
            }
        }
    }
}
