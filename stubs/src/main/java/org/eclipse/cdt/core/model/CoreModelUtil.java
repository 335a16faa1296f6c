/*
 * Gives each file a translation unit whose AST comes from the text scan below, not from CDT's
 * C/C++ parser, so declarations are found only as they are written in the file.
 */
package org.eclipse.cdt.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for CDT's core model utilities. The translation unit's AST is a small scanner of a C file's
 * top-level declarations: function definitions (with their declarator's name) and simple declarations
 * (with the names of their declarators, e.g. global variables), each with its offset and length in the file.
 * Comments, strings and preprocessor lines are skipped; nothing inside braces is scanned.
 */
public class CoreModelUtil {

	/**
	 * This stub builds a translation unit for any file it is given; CDT's method gives null for a
	 * file that is not a C/C++ translation unit of a C/C++ project.
	 */
	public static ITranslationUnit findTranslationUnit(final IFile file) {
		return new ITranslationUnit() {
			@Override
			public IASTTranslationUnit getAST() throws CoreException {
				try (InputStream in = file.getContents(true)) {
					final IASTDeclaration[] declarations = scan(new String(in.readAllBytes(), file.getCharset()),
							file.getLocation().toOSString());
					return new IASTTranslationUnit() {
						@Override
						public IASTDeclaration[] getDeclarations() {
							return declarations;
						}
					};
				} catch (IOException e) {
					throw new CoreException(Status.error(e.getMessage(), e));
				}
			}
		};
	}

	/** A node: a range of the file's text. */
	private static class Node implements IASTName, IASTFileLocation {

		final String text;

		final String fileName;

		final int offset;

		final int length;

		Node(String text, String fileName, int offset, int length) {
			this.text = text;
			this.fileName = fileName;
			this.offset = offset;
			this.length = length;
		}

		@Override
		public String getRawSignature() {
			return text.substring(offset, offset + length);
		}

		@Override
		public IASTFileLocation getFileLocation() {
			return this;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public int getNodeOffset() {
			return offset;
		}

		@Override
		public int getNodeLength() {
			return length;
		}
	}

	/** A declarator: its name. */
	private static class Declarator extends Node implements IASTDeclarator {

		final IASTName name;

		Declarator(Node node, IASTName name) {
			super(node.text, node.fileName, node.offset, node.length);
			this.name = name;
		}

		@Override
		public IASTName getName() {
			return name;
		}
	}

	private static class FunctionDefinition extends Node implements IASTFunctionDefinition {

		final IASTDeclarator declarator;

		FunctionDefinition(Node node, IASTDeclarator declarator) {
			super(node.text, node.fileName, node.offset, node.length);
			this.declarator = declarator;
		}

		@Override
		public IASTDeclarator getDeclarator() {
			return declarator;
		}
	}

	private static class SimpleDeclaration extends Node implements IASTSimpleDeclaration {

		final IASTDeclarator[] declarators;

		SimpleDeclaration(Node node, IASTDeclarator[] declarators) {
			super(node.text, node.fileName, node.offset, node.length);
			this.declarators = declarators;
		}

		@Override
		public IASTDeclarator[] getDeclarators() {
			return declarators;
		}
	}

	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_]\\w*"); //$NON-NLS-1$

	/** Scans the top-level declarations of C source text. */
	static IASTDeclaration[] scan(String text, String fileName) {
		// Blank out comments, literals and preprocessor lines (keeping offsets) so only code is left.
		char[] code = text.toCharArray();
		for (int i = 0; i < code.length; i++) {
			int end = i;
			// Preprocessor lines, with their backslash continuations, are blanked, so a
			// declaration produced by a macro is never seen here, unlike CDT's parser, which
			// expands macros defined in the file.
			if (text.startsWith("//", i) || (code[i] == '#' && text.substring(text.lastIndexOf('\n', i) + 1, i).isBlank())) { //$NON-NLS-1$
				end = text.indexOf('\n', i);
				while (end > 0 && code[end - 1] == '\\') {
					end = text.indexOf('\n', end + 1);
				}
				end = end < 0 ? code.length : end;
			} else if (text.startsWith("/*", i)) { //$NON-NLS-1$
				end = text.indexOf("*/", i + 2); //$NON-NLS-1$
				end = end < 0 ? code.length : end + 2;
			} else if (code[i] == '"' || code[i] == '\'') {
				end = i + 1;
				while (end < code.length && code[end] != code[i]) {
					end += code[end] == '\\' ? 2 : 1;
				}
				end++;
			}
			if (end != i) {
				end = Math.min(end, code.length);
				for (int j = i; j < end; j++) {
					code[j] = code[j] == '\n' ? '\n' : ' ';
				}
				i = end - 1;
			}
		}
		String clean = new String(code);
		List<IASTDeclaration> declarations = new ArrayList<IASTDeclaration>();
		int start = -1;
		int depth = 0;
		int bodyStart = -1;
		for (int i = 0; i < code.length; i++) {
			char c = code[i];
			if (start < 0 && !Character.isWhitespace(c) && c != ';') {
				start = i;
			}
			if (c == '{') {
				if (depth++ == 0) {
					bodyStart = i;
				}
			} else if (c == '}' && depth > 0 && --depth == 0 && clean.substring(start, bodyStart).trim().endsWith(")")) { //$NON-NLS-1$
				// A body that follows a parameter list: a function definition.
				Node node = new Node(text, fileName, start, i + 1 - start);
				declarations.add(new FunctionDefinition(node, declarator(clean, text, fileName, start, bodyStart)));
				start = -1;
			} else if (c == ';' && depth == 0 && start >= 0) {
				List<IASTDeclarator> declarators = new ArrayList<IASTDeclarator>();
				int partStart = start;
				int nesting = 0;
				for (int j = start; j <= i; j++) {
					char d = code[j];
					nesting += (d == '(' || d == '[' || d == '{') ? 1 : (d == ')' || d == ']' || d == '}') ? -1 : 0;
					if (nesting == 0 && (d == ',' || d == ';')) {
						int partEnd = clean.indexOf('=', partStart);
						declarators.add(declarator(clean, text, fileName, partStart, partEnd < 0 || partEnd > j ? j : partEnd));
						partStart = j + 1;
					}
				}
				declarations.add(new SimpleDeclaration(new Node(text, fileName, start, i + 1 - start),
						declarators.toArray(new IASTDeclarator[declarators.size()])));
				start = -1;
			}
		}
		return declarations.toArray(new IASTDeclaration[declarations.size()]);
	}

	/**
	 * The declarator in {@code [start, end)}: its name is the identifier after "(*", else the last identifier
	 * before the first parenthesis or bracket, leaving out anything in braces (a struct's body).
	 */
	private static IASTDeclarator declarator(String clean, String text, String fileName, int start, int end) {
		StringBuilder outside = new StringBuilder(clean.substring(start, end));
		int depth = 0;
		for (int i = 0; i < outside.length(); i++) {
			char c = outside.charAt(i);
			depth += c == '{' ? 1 : 0;
			if (depth > 0) {
				outside.setCharAt(i, ' ');
			}
			depth -= c == '}' ? 1 : 0;
		}
		String part = outside.toString();
		int pointer = part.indexOf("(*"); //$NON-NLS-1$
		int stop = part.length();
		for (char c : new char[] { '(', '[' }) {
			stop = part.indexOf(c) >= 0 ? Math.min(stop, part.indexOf(c)) : stop;
		}
		Matcher matcher = IDENTIFIER.matcher(part);
		Node name = new Node(text, fileName, start, 0);
		while (matcher.find()) {
			if (pointer >= 0 ? matcher.start() > pointer : matcher.end() <= stop) {
				name = new Node(text, fileName, start + matcher.start(), matcher.end() - matcher.start());
				if (pointer >= 0) {
					break;
				}
			}
		}
		return new Declarator(new Node(text, fileName, start, end - start), name);
	}
}
