package org.eclipse.cdt.core.dom.ast;

/**
 * Stand-in for CDT's AST declarator.
 */
public interface IASTDeclarator extends IASTNode {

	IASTName getName();
}
