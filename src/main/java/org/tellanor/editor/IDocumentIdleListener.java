/*
 * Single-method callback that hands an ISourceViewer to implementers through editorIdle.
 */
package org.tellanor.editor;

import org.eclipse.jface.text.source.ISourceViewer;

public interface IDocumentIdleListener {
    void editorIdle(ISourceViewer viewer);
}
