/*
 * Loads project-structure contributions from the extension registry and finds the files they cover
 * in a project. The constructor reads every org.tellanor.projectStructure element into a list and
 * an id map, and getDefault shares one lazily created instance. The static helpers scan one
 * contribution's folder in a project one level deep, filtered by its file types.
 * getContributedFiles applies that scan to each runtime contribution.
 */
package org.tellanor.editor.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.tellanor.editor.RAMLLog;

public class ProjectStructureContributionManager {

    /**
     * Created on the first getDefault call, so its registry snapshot is taken at that moment.
     */
    private static ProjectStructureContributionManager defaultInstance;

    private Collection<ProjectStructureContribution> contributions;

    /**
     * Starts empty here; getRuntimeContributions returns this same collection, and
     * getContributedFiles scans whatever it holds.
     */
    private Collection<ProjectStructureContribution> runtimeContributions;

    /**
     * Keyed by the id attribute; a later element with the same id replaces the earlier one here,
     * while both stay in contributions.
     */
    private Map<String, ProjectStructureContribution> idContributionMap;

    public static ProjectStructureContributionManager getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new ProjectStructureContributionManager();
        }

        return defaultInstance;
    }

    public ProjectStructureContributionManager() {
        init();
    }

    private void init() {
        contributions = new ArrayList<ProjectStructureContribution>();
        runtimeContributions = new ArrayList<ProjectStructureContribution>();
        idContributionMap = new HashMap<String, ProjectStructureContribution>();

        for (IConfigurationElement configurationElement : Platform.getExtensionRegistry().getConfigurationElementsFor("org.tellanor.projectStructure")) {

            String folderPath = configurationElement.getAttribute("folderPath");
            String id = configurationElement.getAttribute("id");

            String name = configurationElement.getAttribute("name");
            String wizardId = configurationElement.getAttribute("wizardId");
            String description = configurationElement.getAttribute("description");
            String fileTemplate = "";

            String contributorName = configurationElement.getContributor().getName();
            // The contributing plugin's bundle, used later to resolve the template path.
            final Bundle bundle = Platform.getBundle(contributorName);

            // Replaces the "" default, so the value is null when the attribute is absent;
            // getTemplateFile treats null and empty alike.
            fileTemplate = configurationElement.getAttribute("fileTemplate");

            Collection<String> fileTypes = new ArrayList<String>();
            // Each fileType child adds its extension attribute. With no children the list stays
            // empty, which getContributedFilesIn reads as "take every member".
            for (IConfigurationElement fileType : configurationElement.getChildren("fileType")) {
                fileTypes.add(fileType.getAttribute("extension"));
            }

            Collection<String> perspectiveIds = new ArrayList<String>();
            for (IConfigurationElement perspectiveId : configurationElement.getChildren("perspectiveId")) {
                perspectiveIds.add(perspectiveId.getAttribute("id"));
            }

            ProjectStructureContribution contribution = new ProjectStructureContribution(bundle, folderPath, id, name,
                    wizardId, description, fileTemplate, fileTypes, perspectiveIds);

            contributions.add(contribution);
            idContributionMap.put(contribution.getId(), contribution);
        }
    }

    public Collection<ProjectStructureContribution> getContributions() {
        return contributions;
    }

    public Collection<ProjectStructureContribution> getRuntimeContributions() {
        return runtimeContributions;
    }

    public ProjectStructureContribution getContribution(String id) {

        return idContributionMap.get(id);
    }

    // ----------------------------------
    // static util methods

    public static List<File> getContributedFilesIn(IProject project, ProjectStructureContribution contribution) {
        List<File> files = new ArrayList<>();
        try {
            IFolder folder = project.getFolder(contribution.getFolderPath());
            Collection<String> fileTypes = contribution.getFileTypes();
            if (folder.exists()) {
                if (fileTypes != null && !fileTypes.isEmpty()) {
                    for (String fileType : fileTypes) {
                        files.addAll(listFiles(folder, fileType));
                    }
                } else {
                    for (IResource iResource : folder.members()) {
                        files.add(iResource.getLocation().toFile());
                    }
                }
            }
        } catch (CoreException e) {
            RAMLLog.logException(e);
        }

        return files;
    }

    /**
     * Maps each runtime contribution to its files; a contribution with no matches maps to an empty
     * list.
     */
    public static Map<ProjectStructureContribution, Collection<File>> getContributedFiles(IProject project)
            throws CoreException {

        HashMap<ProjectStructureContribution, Collection<File>> map = new HashMap<>();
        Collection<ProjectStructureContribution> contributions = getDefault().getRuntimeContributions();

        for (ProjectStructureContribution contribution : contributions) {
            List<File> contributedFiles = getContributedFilesIn(project, contribution);

            map.put(contribution, contributedFiles);
        }

        return map;
    }

    /**
     * Lists plain files directly in the folder whose name ends with "." + extension,
     * case-sensitively: "raml" matches "api.raml" but not "api.RAML". An empty or non-alphanumeric
     * extension such as ".raml" or "tar.gz" gives an empty list, although members() is called
     * first and can still throw.
     */
    public static List<File> listFiles(IFolder projectFolder, String extension) throws CoreException {
        List<File> listed = new ArrayList<>();
        IResource[] members = projectFolder.members();

        if (!StringUtils.isEmpty(extension) && StringUtils.isAlphanumeric(extension)) {
            for (IResource resource : members) {
                if (resource.getType() == IResource.FILE) {
                    File source = resource.getLocation().toFile();

                    if (source.getName().endsWith("." + extension)) {
                        listed.add(source);
                    }
                }
            }
        }
        return listed;
    }
}
