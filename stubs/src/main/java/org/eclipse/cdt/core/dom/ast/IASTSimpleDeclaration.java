package org.eclipse.cdt.core.dom.ast;

/**
 * Stand-in for CDT's AST simple declaration (e.g. global variables).
 */
public interface IASTSimpleDeclaration extends IASTDeclaration {

	IASTDeclarator[] getDeclarators();
}
