package org.eclipse.cdt.core.dom.ast;

/**
 * Stand-in for CDT's AST top-level declaration.
 */
public interface IASTDeclaration extends IASTNode {
}
