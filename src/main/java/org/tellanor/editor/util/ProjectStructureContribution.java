/*
 * Holds one project-structure contribution: a project folder path, the file extensions and
 * perspective ids it covers, and an optional template file resolved inside the contributing
 * bundle. ProjectStructureContributionManager builds one per registry element and indexes it by
 * id.
 */
package org.tellanor.editor.util;

import com.google.common.base.Optional;

import java.net.URL;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.Bundle;

/**
 * Immutable holder for one "org.tellanor.projectStructure" contribution; the collections are stored as
 * passed, not copied.
 */
public class ProjectStructureContribution {
    private final Bundle bundle;
    private final String description;
    private final String folderPath;
    private final String id;
    private final String name;
    private final String templateFile;
    /**
     * Bare extensions such as "raml"; ProjectStructureContributionManager.listFiles prepends the
     * dot.
     */
    private final Collection<String> fileTypes;
    private final Collection<String> perspectiveIds;
    private final String wizardId;

    public ProjectStructureContribution(Bundle bundle, String folderPath, String id, String name, String wizardId, String description, String templateFile, Collection<String> fileTypes, Collection<String> perspectiveIds) {
        this.bundle = bundle;
        this.folderPath = folderPath;
        this.id = id;
        this.name = name;
        this.wizardId = wizardId;
        this.description = description;
        this.templateFile = templateFile;
        this.fileTypes = fileTypes;
        this.perspectiveIds = perspectiveIds;

    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getWizardId() {
        return wizardId;
    }

    public String getDescription() {
        return description;
    }

    public Collection<String> getFileTypes() {
        return fileTypes;
    }

    public Collection<String> getPerspectiveIds() {
        return perspectiveIds;
    }

    /**
     * A non-empty templateFile is resolved with Bundle.getResource. Optional.of does not accept
     * null, so the bundle must be non-null and the path must resolve. A null or empty templateFile
     * gives absent.
     */
    public Optional<URL> getTemplateFile() {
        if (!StringUtils.isEmpty(templateFile)) {
            return Optional.of(bundle.getResource(templateFile));
        } else {
            return Optional.absent();
        }
    }

}
