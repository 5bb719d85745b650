/*
 * Describes one action that can be run on an entity type, holding optional overrides for name,
 * display name, icon and colour swatch whose getters fall back to the ActionType's own defaults
 * when unset. Setters that return this allow chained configuration. writeJSON and toJSONString
 * serialise the action, while the JSON constructor and the fromJSON methods rebuild it.
 * toActionWithContext pairs the action with an Android Context and optionally an Entity.
 */
package com.telbetor.zentao.data;

import android.content.Context;

import com.telbetor.zentao.colorswatch.MaterialColorSwatch;
import com.telbetor.zentao.utils.Helper;
import com.telbetor.zentao.utils.IAccentIcon;
import com.joanzapata.android.iconify.Iconify;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class EntityAction implements IAccentIcon {
    private ActionType actionType = ActionType.other;
    private EntityType entityType = EntityType.Default;

    private Boolean enabled = true;

    private MaterialColorSwatch swatch = null;
    private Boolean isPrimary = false;
    private boolean userOnlineRequired = true;
    private String confirm = null;
    /**
     * -1 marks the order as unset. getOrder then returns the caller's fallback instead.
     */
    private int order = -1;

    private String name, displayName, icon;

    /**
     * Copies through the getters, so icon and swatch hold their resolved values. An unset icon in
     * the source becomes the ActionType's icon string in the copy.
     */
    public EntityAction(EntityAction source) {
        this.actionType = source.getActionType();
        this.entityType = source.getEntityType();
        this.enabled = source.isEnabled();
        this.name = source.name;
        this.displayName = source.displayName;
        this.icon = source.getIcon();
        this.swatch = source.getSwatch();
        this.isPrimary = source.isPrimaryAction();
        this.userOnlineRequired = source.isUserOnlineRequired();
    }

    public EntityAction(EntityType entityType, ActionType actionType, String name, String displayName) {
        this.entityType = entityType;
        this.actionType = actionType;
        this.name = name;
        this.displayName = displayName;
    }

    public EntityAction(EntityType entityType, ActionType actionType, String name, String displayName, String icon, MaterialColorSwatch swatch) {
        this.entityType = entityType;
        this.actionType = actionType;
        this.name = name;
        this.displayName = displayName;
        this.icon = icon;
        this.swatch = swatch;
    }

    public EntityAction(EntityType entityType, String name, String displayName) {
        this.entityType = entityType;
        this.name = name;
        this.displayName = displayName;
    }

    public EntityAction(EntityType entityType, String name, String displayName, String icon, MaterialColorSwatch swatch) {
        this.entityType = entityType;
        this.name = name;
        this.displayName = displayName;
        this.icon = icon;
        this.swatch = swatch;
    }

    /**
     * optString yields "" for a missing key, so the valueOf lookups need the keys to be present.
     * optBoolean yields false when absent, which turns userOnlineRequired off even though its
     * field default is true. enabled is not read here and stays true.
     */
    public EntityAction(JSONObject json) {
        this.entityType = EntityType.valueOf(json.optString("entityType"));
        this.actionType = ActionType.valueOf(json.optString("actionType"));
        this.name = json.optString("name");
        this.displayName = json.optString("displayName");
        this.icon = json.optString("icon");
        this.swatch = MaterialColorSwatch.valueOf(json.optString("swatch"));
        this.isPrimary = json.optBoolean("isPrimary");
        this.userOnlineRequired = json.optBoolean("userOnlineRequired");
    }

    public String getConfirm() {
        return confirm;
    }

    public EntityAction setConfirm(String confirm) {
        this.confirm = confirm;
        return this;
    }

    /**
     * A confirmation is needed only when Helper.isNullOrEmpty does not flag the confirm text.
     */
    public boolean needConfirm() {
        return !Helper.isNullOrEmpty(getConfirm());
    }

    /**
     * Zero is a valid order. For example, getOrder(5) gives 5 while unset, and gives 2 after
     * setOrder(2).
     */
    public int getOrder(int fallback) {
        return this.order >= 0 ? this.order : fallback;
    }

    public EntityAction setOrder(int order) {
        this.order = order;
        return this;
    }

    public boolean isUserOnlineRequired() {
        return userOnlineRequired;
    }

    public EntityAction setUserOnlineRequired(boolean userOnlineRequired) {
        this.userOnlineRequired = userOnlineRequired;
        return this;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public Boolean isPrimaryAction() {
        return isPrimary;
    }

    public EntityAction setPrimary(Boolean primaryAction) {
        isPrimary = primaryAction;
        return this;
    }

    public EntityAction setAsPrimary() {
        return setPrimary(true);
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        // Falls back to the enum constant's name, so an action built without a name is still
        // identified by its ActionType.
        return !Helper.isNullOrEmpty(name) ? name : actionType.name();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName(Context context) {
        // Unlike the no-argument overload, this falls back to the ActionType's localised text
        // rather than to getName().
        return !Helper.isNullOrEmpty(displayName) ? displayName : actionType.text(context);
    }

    public String getDisplayName() {
        return !Helper.isNullOrEmpty(displayName) ? displayName : getName();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIcon() {
        return !Helper.isNullOrEmpty(icon) ? icon : actionType.icon();
    }

    public Iconify.IconValue getIconValue() {
        // The icon is converted to an Iconify constant name. For example, "check-circle" becomes
        // "check_circle", then "fa_check_circle". A name with no matching constant makes valueOf
        // throw IllegalArgumentException.
        String iconStr = getIcon().replace("-", "_");
        if (!iconStr.startsWith("fa_")) {
            iconStr = "fa_" + iconStr;
        }
        return Iconify.IconValue.valueOf(iconStr);
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public MaterialColorSwatch getSwatch() {
        return swatch != null ? swatch : actionType.accent();
    }

    public void setSwatch(MaterialColorSwatch swatch) {
        this.swatch = swatch;
    }

    @Override
    public String icon() {
        return getIcon();
    }

    @Override
    public MaterialColorSwatch accent() {
        return getSwatch();
    }

    public String getId() {
        // Joins the entity type and the resolved name. For example, an unnamed action of type
        // other on EntityType.Default gives "Default.other".
        return entityType.name() + "." + getName();
    }

    @Override
    public String toString() {
        return getDisplayName() + "[" + entityType.name() + "->" + getName() + "]";
    }

    public EntityActionWithContext toActionWithContext(Context context, Entity entity) {
        return new EntityActionWithContext(this, context, entity);
    }

    public EntityActionWithContext toActionWithContext(Context context) {
        return new EntityActionWithContext(this, context);
    }

    /**
     * Expects an object already opened on the stringer and does not close it, which lets callers
     * add keys before and after. icon and swatch are written resolved, but name and displayName
     * only when set, so their fallbacks are recomputed after reading.
     */
    protected void writeJSON(JSONStringer jsonStringer) {
        try {
            jsonStringer
                .key("actionType").value(getActionType().name())
                .key("entityType").value(getEntityType().name())
                .key("enabled").value(isEnabled())
                .key("icon").value(getIcon())
                .key("swatch").value(getSwatch())
                .key("userOnlineRequired").value(isUserOnlineRequired())
                .key("isPrimary").value(isPrimaryAction())
            ;

            if (name != null) jsonStringer.key("name").value(name);
            if (displayName != null) jsonStringer.key("displayName").value(displayName);
        } catch (JSONException e) {
            // The error is printed and not rethrown, so the stringer may be left holding a partial
            // object.
            e.printStackTrace();
        }
    }

    /**
     * Opens the object, delegates to writeJSON, then closes it. Returns null if the stringer
     * rejects the sequence.
     */
    public String toJSONString() {
        String json = null;
        try {
            JSONStringer jsonStringer = new JSONStringer().object();
            writeJSON(jsonStringer);
            json = jsonStringer.endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static EntityAction fromJSON(JSONObject json) {
        return new EntityAction(json);
    }

    /**
     * Returns null when the string is not valid JSON. Callers must check for null before use.
     */
    public static EntityAction fromJSON(String json) {
        EntityAction entityAction = null;
        try {
            entityAction = new EntityAction(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entityAction;
    }
}
