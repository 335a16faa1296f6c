package org.eclipse.cdt.core.dom.ast;

/**
 * Stand-in for CDT's AST of a whole source file.
 */
public interface IASTTranslationUnit {

	IASTDeclaration[] getDeclarations();
}
