package org.eclipse.cdt.core.dom.ast;

/**
 * Stand-in for CDT's AST file location: file name, offset and length of a node.
 */
public interface IASTFileLocation {

	String getFileName();

	int getNodeOffset();

	int getNodeLength();
}
