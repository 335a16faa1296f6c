package org.eclipse.cdt.core.dom.ast;

/**
 * Stand-in for CDT's AST name (the identifier of a declarator).
 */
public interface IASTName extends IASTNode {
}
