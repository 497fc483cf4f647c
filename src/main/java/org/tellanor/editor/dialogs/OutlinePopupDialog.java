/*
 * Shows a resizable popup outline of the active RAML editor's document, with a text field in the
 * title area that filters the tree as the user types. Opening the popup reconciles the editor's
 * current document and pushes the resulting UI elements into a private YAMLContentOutlinePage,
 * which feeds the tree through RAMLContentProvider. Choosing an element, by Enter in the filter
 * field or by opening it in the tree, closes the popup and puts the editor caret at the element's
 * start offset. Escape in the filter field also closes it.
 */
package org.tellanor.editor.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.tellanor.editor.RAMLContentProvider;
import org.tellanor.editor.RAMLEditor;
import org.tellanor.editor.RAMLReconcilingStrategy;
import org.tellanor.editor.RAMLStyledLabelProvider;
import org.tellanor.editor.YAMLContentOutlinePage;
import org.tellanor.editor.YAMLUIElement;

public class OutlinePopupDialog extends PopupDialog {
    private TreeViewer treeViewer;
    private PatternFilter filter;
    private Text filterText;
    private RAMLEditor ramlEditor;
    /**
     * Outline page used as the model behind the tree's content provider; its control is created on
     * the parent shell, not inside the popup.
     */
    private YAMLContentOutlinePage quickOutline;

    public OutlinePopupDialog(Shell parent, int shellStyle, boolean takeFocusOnOpen, boolean persistSize, boolean persistLocation,
                              boolean showDialogMenu, boolean showPersistActions, String titleText, String infoText) {
        super(parent, shellStyle, takeFocusOnOpen, persistSize, persistLocation, showDialogMenu,
                 showPersistActions, titleText, infoText);
    }

    public OutlinePopupDialog(Shell parent, RAMLEditor ramlEditor) {
        // Resizable and takes focus on open; size is remembered, location is not; the dialog menu
        // and persist actions are shown; there is no title or info text.
        this(parent, SWT.RESIZE, true, true, false, true, true, null, null);
        this.ramlEditor = ramlEditor;
        initQuickOutline();
    }

    private void initQuickOutline() {
        quickOutline = new YAMLContentOutlinePage(ramlEditor);
        quickOutline.createControl(getParentShell());
    }

    @Override
    protected Control createTitleControl(Composite parent) {
        filterText = new Text(parent, SWT.NONE);
        Dialog.applyDialogFont(filterText);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = GridData.CENTER;
        filterText.setLayoutData(data);
        filterText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Uses filter and treeViewer, which createDialogArea sets up when the dialog
                // opens, before any typing.
                filter.setPattern(filterText.getText());
                treeViewer.refresh();
            }
        });
        filterText.addKeyListener(new KeyListener() {

            public void keyReleased(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) {
                    goToSelectedElement();
                }
                // Both arrow keys move focus into the tree, where the arrows then change the
                // selection.
                if (e.keyCode == SWT.ARROW_DOWN) {
                    treeViewer.getTree().setFocus();
                }
				if (e.keyCode == SWT.ARROW_UP) {
					treeViewer.getTree().setFocus();
				}
				if (e.character == SWT.ESC) {
					dispose();
				}
            }
        });
        return parent;
    }

    private void goToSelectedElement() {
        YAMLUIElement selectedElement = getSelectedElement();
        if (selectedElement != null) {
        	// The popup is closed first; then a zero-length selection at the element's offset
        	// places the caret there without selecting text.
        	dispose();
            Position position = selectedElement.getPosition();
            TextSelection textSelection = new TextSelection(position.getOffset(), 0);
            ramlEditor.getSelectionProvider().setSelection(textSelection);
        }
    }

    protected YAMLUIElement getSelectedElement() {
        // No tree exists until createDialogArea runs; an empty selection gives null through
        // getFirstElement.
        if (treeViewer == null)
            return null;

        ISelection selection = treeViewer.getSelection();
        Object object = ((IStructuredSelection)selection).getFirstElement();
        return ((YAMLUIElement)object);
    }

	private void dispose() {
    	this.close();
	}

	protected Control createDialogArea(Composite parent) {
        treeViewer = createTreeViewer(parent);

        // A fresh reconcile of the document held by the editor builds the element tree, so the
        // outline includes unsaved edits.
        RAMLReconcilingStrategy reconcilingStrategy = new RAMLReconcilingStrategy();
        reconcilingStrategy.setEditor(ramlEditor);
        IDocument document = ramlEditor.getDocumentProvider().getDocument(ramlEditor.getEditorInput());
        reconcilingStrategy.setDocument(document);
        reconcilingStrategy.initialReconcile();

        treeViewer.setContentProvider(new RAMLContentProvider(quickOutline));
        treeViewer.setLabelProvider(new RAMLStyledLabelProvider(ramlEditor.getColorManager()));
        treeViewer.setInput(ramlEditor.getEditorInput());

        quickOutline.update(reconcilingStrategy.getCurrentUIElements());
        // Expands to level two, showing top-level elements with their direct children.
        treeViewer.expandToLevel(2);

        return parent;
    }

    private TreeViewer createTreeViewer(Composite parent) {
        TreeViewer treeViewer = new TreeViewer(parent, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        filter = new PatternFilter();
        treeViewer.addFilter(filter);

        Tree tree = treeViewer.getTree();
        GridData gd = new GridData(GridData.FILL_BOTH);
        tree.setLayoutData(gd);

        // The GridData is shared by reference, so this minimum of 300 by 350 pixels still applies
        // after setLayoutData.
        gd.minimumWidth = 300;
        gd.minimumHeight = 350;

        // Opening an item in the tree, such as by double-click, navigates as Enter does in the
        // filter field.
        treeViewer.addOpenListener(new IOpenListener() {
            public void open(OpenEvent event) {
                goToSelectedElement();
            }
        });
        return treeViewer;
    }
}
