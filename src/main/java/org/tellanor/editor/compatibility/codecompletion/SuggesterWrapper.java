/*
 * Contract for producing wrapped suggestions at a document offset.
 */
package org.tellanor.editor.compatibility.codecompletion;

import java.util.List;

public interface SuggesterWrapper
{
    List<SuggestionWrapper> suggest(int offset) throws Exception;
}
