package org.eclipse.cdt.core.dom.ast;

/**
 * Stand-in for CDT's AST node: its source text and where it is in the file.
 */
public interface IASTNode {

	String getRawSignature();

	IASTFileLocation getFileLocation();
}
