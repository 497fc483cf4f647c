/*
 * Stand-in for the policy model's suggester (not served by any registry): suggests the policy
 * keys that fit the mapping at the caret, from the text alone.
 */
package org.mule.policies.model.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tellanor.yagi.framework.suggester.CaretContext;
import org.tellanor.yagi.framework.suggester.Suggestions;

public class YamlPolicySuggester
{
    private static final Map<String, String> ROOT = keys("id", "Unique identifier of the policy",
                                                         "name", "Name of the policy shown to users",
                                                         "description", "Description of the policy",
                                                         "category", "Category the policy is listed under",
                                                         "type", "Kind of the policy",
                                                         "standalone", "Whether the policy can be applied on its own",
                                                         "requiresConnectivity", "Whether the policy needs network access",
                                                         "providedCharacteristics", "Characteristics the policy provides",
                                                         "requiredCharacteristics", "Characteristics the policy needs from other policies",
                                                         "configuration", "Properties set when the policy is applied");

    private static final Map<String, String> CONFIGURATION_ENTRY = keys("propertyName", "Name of the property in the policy template",
                                                                        "name", "Label of the property shown to users",
                                                                        "description", "Description of the property",
                                                                        "type", "Type of the property value",
                                                                        "optional", "Whether the property may be left out",
                                                                        "defaultValue", "Value used when none is given",
                                                                        "sensitive", "Whether the value is hidden when shown",
                                                                        "allowMultiple", "Whether several values may be given",
                                                                        "options", "Values the property may take");

    private static final List<String> CONFIGURATION_ENTRY_PATH = Arrays.asList("configuration", CaretContext.ITEM);

    /**
     * Suggestions for the caret that stands just after offset, the offset of the last typed
     * character.
     */
    public Suggestions suggestions(String content, int offset)
    {
        CaretContext context = CaretContext.at(content, offset);
        List<String> path = context.getPath();
        Map<String, String> keys = Collections.emptyMap();
        if (path != null && path.isEmpty())
        {
            keys = ROOT;
        }
        else if (CONFIGURATION_ENTRY_PATH.equals(path))
        {
            keys = CONFIGURATION_ENTRY;
        }
        return new Suggestions(context.keySuggestions(keys), context.getWord());
    }

    private static Map<String, String> keys(String... keysAndDescriptions)
    {
        Map<String, String> keys = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndDescriptions.length; i += 2)
        {
            keys.put(keysAndDescriptions[i], keysAndDescriptions[i + 1]);
        }
        return keys;
    }
}
