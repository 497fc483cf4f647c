/*
 * RAMLEditor that applies the policy YAML source configuration after the parent's initialization.
 */
package org.tellanor.editor;

import org.tellanor.editor.policies.PolicyYamlConfiguration;

public class PolicyEditor extends RAMLEditor {
    @Override
    protected void initializeEditor() {
        super.initializeEditor();
        initializeSourceConfig(new PolicyYamlConfiguration());
    }
}
