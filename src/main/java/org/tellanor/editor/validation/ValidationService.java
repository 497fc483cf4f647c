package org.tellanor.editor.validation;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.tellanor.editor.util.FileUtils;

public class ValidationService {

	public static final String MARKER_ID = "org.tellanor.editor.problemmarker";

	private final RAMLValidator ramlValidator;

	public ValidationService() {
		this.ramlValidator = new RAMLValidator();
	}

	/**
	 * Validate the RAML files and create or update problem markers.
	 * 
	 * @param openedRAMLFiles all RAML file opened in editor
	 * @param ramlFiles all not opened RAML files (in workspace)
	 * @param notRootRamlFiles all RAML files without "raml" tag at the begining of the file.
	 */
	public void validate(final Map<IFile, IDocument> openedRAMLFiles, List<IFile> ramlFiles, List<IFile> notRootRamlFiles) {
		// Markers are cleared for every file passed in before any validation, so problems fixed
		// since the last run disappear and the passes below only add fresh markers.
		this.ramlValidator.deleteMarkers(openedRAMLFiles, ramlFiles, notRootRamlFiles);

		// Split RAML files into roots and not root files (declared as included in other RAML files)
		final Map<IFile, String> openedIncludedFiles = new HashMap<IFile, String>();
		final Map<IFile, String> openedRootRAMLFiles = new HashMap<IFile, String>();
		splitRAMLFilesIntoIncludesAndRootsFiles(openedRAMLFiles, openedIncludedFiles, openedRootRAMLFiles);

		// Both passes get the opened included files' editor text, so an unsaved edit in an
		// included file is seen by the roots that include them.
		final Set<String> includePathsNotOpened = validateNotOpenedRAMLFiles(ramlFiles, openedIncludedFiles);
		final Set<String> includePathsOpened = validateOpenedRAMLFiles(openedRootRAMLFiles, openedIncludedFiles);

		// Display warning about files which don't have the '#%RAML' tag.
		validateMissingHeaderRamlFiles(notRootRamlFiles, Sets.union(includePathsNotOpened, includePathsOpened), openedIncludedFiles);
	}

	private void validateMissingHeaderRamlFiles(List<IFile> notRootRamlFiles, Set<String> includePaths, final Map<IFile, String> openedIncludedFiles) {
		for (IFile file : notRootRamlFiles) {
			this.ramlValidator.validateMissingHeaderRamlFile(file, includePaths, openedIncludedFiles);
		}
	}

	private void splitRAMLFilesIntoIncludesAndRootsFiles(Map<IFile, IDocument> openedRAMLFiles, final Map<IFile, String> openedIncludedFiles,
			final Map<IFile, String> openedRootRAMLFiles) {
		for (IFile ramlFile : openedRAMLFiles.keySet()) {
			IDocument document = openedRAMLFiles.get(ramlFile);
			// Opened files whose document is null are left out of both maps and are not validated
			// here.
			if (document != null) {
				String content = document.get();
				// Root, extension and overlay files are all entry points and validated as roots;
				// any other content is treated as an included fragment.
				if (FileUtils.INSTANCE.isRootRAMLFile(content) || FileUtils.INSTANCE.isExtensionRAMLFile(content)
						|| FileUtils.INSTANCE.isOverlayRAMLFile(content)) {
					openedRootRAMLFiles.put(ramlFile, content);
				} else {
					openedIncludedFiles.put(ramlFile, content);
				}
			}
		}
	}

	private Set<String> validateOpenedRAMLFiles(final Map<IFile, String> openedRootRAMLFiles, final Map<IFile, String> openedIncludedFiles) {
		Set<String> includePaths = new HashSet<String>();
		for (IFile rootRAMLFile : openedRootRAMLFiles.keySet()) {
			// The paths each root reports are pooled, so a file included by several roots appears
			// once in the set.
			includePaths.addAll(this.ramlValidator.validate(rootRAMLFile, openedRootRAMLFiles.get(rootRAMLFile), openedIncludedFiles));
		}
		return includePaths;
	}

	private Set<String> validateNotOpenedRAMLFiles(List<IFile> ramlFiles, final Map<IFile, String> openedIncludedFiles) {
		Set<String> includePaths = new HashSet<String>();
		for (IFile ramlFile : ramlFiles) {
			includePaths.addAll(this.ramlValidator.validate(ramlFile, openedIncludedFiles));
		}
		return includePaths;
	}
}
