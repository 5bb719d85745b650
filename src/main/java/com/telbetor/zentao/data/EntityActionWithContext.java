/*
 * Extends EntityAction with a Context, an optional loaded Entity, an entity id and free-form data.
 * The id and data round-trip through JSON, so the action can travel as an intent extra, which is
 * how ZentaoFormActivity receives it. Setters return this so calls can be chained.
 */
package com.telbetor.zentao.data;

import android.content.Context;

import com.telbetor.zentao.ZentaoApplication;
import com.telbetor.zentao.utils.User;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An action on one entity (or entity id) in a context, with the data it carries: a comment text,
 * a record map, or a map of request params under "params".
 */
public class EntityActionWithContext extends EntityAction {
    private final Context context;
    private Entity entity;
    private int entityId;
    private Object data;

    public EntityActionWithContext(EntityAction action, Context context, Entity entity) {
        super(action);
        this.context = context;
        this.entity = entity;
        if (entity != null) {
            // With an entity, the id is taken from it; otherwise the id stays 0 until setEntityId
            // is called.
            this.entityId = entity.idValue();
        }
    }

    public EntityActionWithContext(EntityAction action, Context context) {
        this(action, context, null);
    }

    /**
     * Rebuilds an action from its JSON: entity id and data come back, maps as LinkedHashMaps; the
     * entity itself does not.
     */
    public EntityActionWithContext(JSONObject json, Context context) {
        this(new EntityAction(json), context);
        // optInt gives 0 when entityId is absent, which ZentaoFormActivity treats as having no
        // entity to load.
        this.entityId = json.optInt("entityId");
        this.data = fromJSONValue(json.opt("data"));
    }

    private static Object fromJSONValue(Object value) {
        // Nested objects become nested LinkedHashMaps recursively, keeping key order, while arrays
        // stay JSONArrays.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJSONValue(object.opt(key)));
            }
            return map;
        }
        // JSON null becomes Java null, so getData then reports no data.
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    protected void writeJSON(JSONStringer jsonStringer) {
        super.writeJSON(jsonStringer);
        try {
            // entityId is always written, but data only when present. A Map is wrapped as a
            // JSONObject, and any other value is written as it is.
            jsonStringer.key("entityId").value(getEntityId());
            if (data != null) {
                jsonStringer.key("data").value(data instanceof Map ? new JSONObject((Map) data) : data);
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and the keys after the failing one are not written.
            e.printStackTrace();
        }
    }

    public boolean isContextAvaliable() {
        return context != null;
    }

    public Context getContext() {
        return context;
    }

    public User getUser() {
        // Needs a non-null context, and reads the user from the application's preferences on every
        // call.
        return ((ZentaoApplication) context.getApplicationContext()).getUser();
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public int getEntityId() {
        return entityId;
    }

    public EntityActionWithContext setEntityId(int entityId) {
        this.entityId = entityId;
        return this;
    }

    public Object getData() {
        return data;
    }

    public Object getData(String key) {
        // Only map data has keys, so for a comment string or no data every key gives null.
        return data instanceof Map ? ((Map) data).get(key) : null;
    }

    public EntityActionWithContext setData(Object data) {
        this.data = data;
        return this;
    }
}
