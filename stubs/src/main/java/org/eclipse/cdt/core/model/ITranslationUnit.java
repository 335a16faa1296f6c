package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.core.runtime.CoreException;

/**
 * Stand-in for CDT's translation unit (a C source file of the project model).
 */
public interface ITranslationUnit {

	IASTTranslationUnit getAST() throws CoreException;
}
