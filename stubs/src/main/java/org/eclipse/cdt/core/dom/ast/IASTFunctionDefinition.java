package org.eclipse.cdt.core.dom.ast;

/**
 * Stand-in for CDT's AST function definition.
 */
public interface IASTFunctionDefinition extends IASTDeclaration {

	IASTDeclarator getDeclarator();
}
