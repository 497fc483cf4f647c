/*
 * Hyperlink for the path that follows an include directive. Opening it resolves the path against
 * the root file's project through FileUtils, then opens the file in its default editor on the
 * active workbench page. Lookup and editor exceptions are logged, not rethrown, so an unresolvable
 * path just opens nothing.
 */
package org.tellanor.editor.hyperlink;

import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.tellanor.editor.RAMLLog;
import org.tellanor.editor.util.FileUtils;

public class RAMLFileHyperlink implements IHyperlink {

	private String ramlFilePath;
	private IRegion region;
	private IFile rootFile;

	public RAMLFileHyperlink(IFile rootFile, IRegion region, String text) {
		this.region = region;
		ramlFilePath = text;
		this.rootFile = rootFile;
	}

	@Override
	public IRegion getHyperlinkRegion() {
		return region;
	}

	@Override
	public String getTypeLabel() {
		return null;
	}

	@Override
	public String getHyperlinkText() {
		return null;
	}

	@Override
	public void open() {
		try {
			// The lookup happens only at click time, not when the link is detected, so the path is
			// resolved against the project as it stands then.
			IFile includedFile = FileUtils.INSTANCE.retrieveIncludeFile(rootFile.getProject(), ramlFilePath);
			// A null result means no file was found; the click then has no effect.
			if (includedFile != null) {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchPage page = workbench.getActiveWorkbenchWindow().getActivePage();

				// The third argument activates the editor, and setFocus then moves keyboard focus
				// into it.
				IEditorPart openEditor = IDE.openEditor(page, includedFile, true);
				openEditor.setFocus();
			}
		} catch (JavaModelException e) {
			RAMLLog.logException(e);
		} catch (CoreException e) {
			RAMLLog.logException(e);
		} catch (IOException e) {
			RAMLLog.logException(e);
		} catch (URISyntaxException e) {
			RAMLLog.logException(e);
		}
	}

}
