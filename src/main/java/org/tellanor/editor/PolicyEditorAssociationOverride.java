/*
 * Chooses the default editor for workspace files from filters declared under an extension point,
 * each giving a project nature id, a path fragment and an editor id. Declarations are read once,
 * lazily, into an immutable list. For a file input, the first filter whose nature the file's
 * project has and whose fragment occurs in the file's full path selects the registered editor with
 * the filter's id. If no filter matches, or the chosen editor is not registered for the file name,
 * the descriptor passed in is returned. Both overrideEditors methods and the file-name
 * overrideDefaultEditor return their input unchanged.
 */
package org.tellanor.editor;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IEditorAssociationOverride;
import org.eclipse.ui.part.FileEditorInput;

public class PolicyEditorAssociationOverride implements IEditorAssociationOverride {

    private static final String DEFAULT_EDITOR_FILTER_ID = "org.tellanor.defaultEditorFilter";
    private static final String PATH_ID = "path";
    private static final String PROJECT_KIND_ID = "project_kind_id";
    private static final String EDITOR_ID = "editor_id";

    /**
     * Holder class idiom: the registry is read on the first access to configs, and class
     * initialization guarantees this happens once even with concurrent callers.
     */
    private static class ConfigHolder {
        private static final List<RamlEditorConfig> configs = getDeclaredConfigurations();
    }

    private static List<RamlEditorConfig> getDeclaredConfigurations() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(DEFAULT_EDITOR_FILTER_ID);
        IConfigurationElement[] elts = point.getConfigurationElements();
        // The list keeps the registry's element order, which decides which filter wins in
        // firstMatch.
        return FluentIterable.from(Arrays.asList(elts))
                .transform(new Function<IConfigurationElement, RamlEditorConfig>() {

                    @Override
                    public RamlEditorConfig apply(IConfigurationElement input) {
                        return parseConfigELement(input);
                    }

                }).toList();
    }

    private static RamlEditorConfig parseConfigELement(IConfigurationElement elt) {
        String natureId = elt.getAttribute(PROJECT_KIND_ID);
        String path = elt.getAttribute(PATH_ID);
        String editorId = elt.getAttribute(EDITOR_ID);
        // Only the three attributes are read; the last constructor argument is always an empty
        // list.
        return new RamlEditorConfig(natureId, path, editorId, new ArrayList<>());
    }

    public IEditorDescriptor[] overrideEditors(
            IEditorInput editorInput, IContentType contentType,
            IEditorDescriptor[] editorDescriptors)
    {
        return editorDescriptors;
    }

    public IEditorDescriptor[] overrideEditors(String fileName,
            IContentType contentType,
            IEditorDescriptor[] editorDescriptors)
    {
        return editorDescriptors;
    }

    public IEditorDescriptor overrideDefaultEditor(IEditorInput editorInput,
            IContentType contentType,
            IEditorDescriptor editorDescriptor)
    {
        // Only a FileEditorInput exposes the IFile whose project and path the filters test.
        if (editorInput instanceof FileEditorInput) {
            // When no editor is found the supplied descriptor is used instead; if that is null
            // too, orNull returns null.
            return getEditorDescriptor((FileEditorInput) editorInput, ConfigHolder.configs)
                    .or(Optional.<IEditorDescriptor> fromNullable(editorDescriptor)).orNull();
        }
        return editorDescriptor;
    }

    private Optional<IEditorDescriptor> getEditorDescriptor(final FileEditorInput fileEditorInput, List<RamlEditorConfig> configs) {
        final IFile file = fileEditorInput.getFile();
        Optional<RamlEditorConfig> matchingConfig = FluentIterable.from(configs)
                .firstMatch(new Predicate<RamlEditorConfig>() {
                    @Override
                    public boolean apply(RamlEditorConfig input) {
                        try {

                            // The path test is a plain substring check, so a fragment "/policies"
                            // matches "/p/policies/a.yaml" and also "/p/old-policies/b.yaml".
                            if (file.getProject().hasNature(input.getProjectKindId()) &&
                                    file.getFullPath().toString().contains(input.getPath())) {
                                return true;
                            }
                            return false;

                        } catch (CoreException e) {
                            // A CoreException from hasNature counts as no match, so the next
                            // filter is tried.
                            return false;
                        }
                    }
                });
        if (matchingConfig.isPresent()) {
            // Only the first matching filter is used; if its editor is not found, later filters
            // are not consulted.
            return findMatchingEditorDescriptor(matchingConfig.get(), fileEditorInput);
        }
        return Optional.absent();
    }

    private Optional<IEditorDescriptor> findMatchingEditorDescriptor(
            final RamlEditorConfig ramlEditorConfig,
            FileEditorInput fileEditorInput) {
        IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
        // Candidates are the editors the registry associates with the file name, so a configured
        // editor id that is not registered for that name never matches.
        IEditorDescriptor[] editors = editorRegistry.getEditors(fileEditorInput.getFile().getName());
        return FluentIterable.from(Arrays.asList(editors)).firstMatch(new Predicate<IEditorDescriptor>() {
            @Override
            public boolean apply(IEditorDescriptor input) {
                // Calling equals on the descriptor id means a filter with no editor_id attribute
                // simply never matches.
                return input.getId().equals(ramlEditorConfig.getEditorId());
            }
        });
    }

    public IEditorDescriptor overrideDefaultEditor(String fileName,
            IContentType contentType,
            IEditorDescriptor editorDescriptor)
    {
        return editorDescriptor;
    }
}
