/*
 * Base for data objects whose id and display name are read by reflection from the public fields
 * marked @Key and @Name. The field found for each class is cached in static maps. Models sort by
 * name with a German collator at primary strength. The group model links a child to its header in
 * ExpandableModelAdapter.
 */
package com.veldatro.android.lexisnexis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.CollationKey;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base Model Class
 */
public abstract class Model<ModelType> implements Comparable<Model<ModelType>> {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface Key {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface Name {
    }

    /**
     * Primary strength ignores case and accents, so "apfel", "Apfel" and "Äpfel" compare as equal.
     */
    private static final Collator collator = Collator.getInstance(Locale.GERMAN);
    private static final HashMap<Class<? extends Model>, Field> cachedKeyFields;
    private static final HashMap<Class<? extends Model>, Field> cachedNameFields;

    static {
        collator.setStrength(Collator.PRIMARY);

        cachedKeyFields = new HashMap<Class<? extends Model>, Field>();
        cachedNameFields = new HashMap<Class<? extends Model>, Field>();
    }

    private CollationKey cachedCollationKey;
    private ModelType groupModel;

    public ModelType getGroupModel() {
        return groupModel;
    }

    public void setGroupModel(ModelType groupModel) {
        this.groupModel = groupModel;
    }

    public long getKey() {
        Field keyField = cachedKeyFields.get(getClass());

        if (keyField == null) {
            for (Field field : getClass().getFields()) {
                Key key = field.getAnnotation(Key.class);

                if (key != null) {
                    keyField = field;

                    cachedKeyFields.put(getClass(), keyField);

                    break;
                }
            }
        }

        long result = 0;

        try {
            // A field that cannot be read as a long throws, and the key is then 0.
            result = keyField.getLong(this);
        } catch (Exception ignored) {
        }

        return result;
    }

    public String getName() {
        Field nameField = cachedNameFields.get(getClass());

        if (nameField == null) {
            for (Field field : getClass().getFields()) {
                Name name = field.getAnnotation(Name.class);

                if (name != null) {
                    nameField = field;

                    cachedNameFields.put(getClass(), nameField);

                    break;
                }
            }
        }

        String name = null;

        try {
            name = (String) nameField.get(this);
        } catch (Exception ignored) {
        }

        return name;
    }

    /**
     * Computed once for each instance from the name at that time; a later change of the name does
     * not change the sort order.
     */
    private CollationKey getCollationKey() {
        if (cachedCollationKey == null) {
            cachedCollationKey = collator.getCollationKey(getName());
        }

        return cachedCollationKey;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(Model compareObject) {
        return getCollationKey().compareTo(compareObject.getCollationKey());
    }

}
