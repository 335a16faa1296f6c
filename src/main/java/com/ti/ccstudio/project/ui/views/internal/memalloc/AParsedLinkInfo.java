package com.ti.ccstudio.project.ui.views.internal.memalloc;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * An abstract base class for a Link Info file data parser.
 */
abstract class AParsedLinkInfo {

	/** The link Info file. */
	public final File linkInfoFile;
	/** The link info file last modified time. */
	protected long linkInfoFileTimestamp;


	protected AParsedLinkInfo(File linkInfoFile) {
		this.linkInfoFile = linkInfoFile;
	}

	/**
	 * Parses the link info file.
	 * @return true if the file was parsed, false if nothing was parsed
	 * because the file didn't change since last parse
	 */
	public final boolean parse() {
		// File.lastModified returns 0 for a missing file. Since the stored value also starts at 0,
		// a file that never existed is never parsed. A file that disappears after parsing triggers
		// one more doParse.
		long currentLinkInfoFileTimestamp = linkInfoFile.lastModified();
		if (currentLinkInfoFileTimestamp == linkInfoFileTimestamp) {
			return false;
		}
		linkInfoFileTimestamp = currentLinkInfoFileTimestamp;
		doParse();
		return true;
	}

	/**
	 * Performs the actual low-level parsing work for this Link Info file.
	 */
	protected abstract void doParse();

	/**
	 * Returns the title associated with this Link Info file.
	 * @return the title, if indicated or null
	 */
	public abstract String getTitle();

	/**
	 * Returns the memory areas associated with this Link Info file.
	 * @return the list of memory areas, if any
	 */
	public abstract Set<? extends AMemoryArea> getMemoryAreas();

	/**
	 * Returns a list of "orphaned" logical group data for this Link Info file.
	 * At this level we do not know if orphaned data actually makes sense to a
	 * user or not but it is up to each implementation to decide on its presence
	 * or even absence.
	 * @return the orphaned logical group data, if any
	 */
	public abstract Set<? extends ALogicalGroup> getOrphanedLogicalGroups();

	/**
	 * Only a lowercase "0x" prefix means hex. For example, "0x1F" gives 31 and "100" gives 100.
	 * Null, "0X1F" and any unparsable text all give 0.
	 */
	protected static long toLong(String s) {
		if (s == null) return 0;
		try {
			if (s.startsWith("0x")) {
				return Long.parseLong(s.substring(2), 16);
			}
			return Long.parseLong(s);
		} catch (NumberFormatException nfx) {
			return 0;
		}
	}


//	############################ LINK INFO FILE DATA ######################

	/**
	 * Simple abstraction of some of the common data that may be presented by a
	 * Link Info File.
	 */
	public abstract class AMemorySection {

		public final String name;
		public final long address;
		public final long size;


		protected AMemorySection(String name, long address, long size) {
			this.name = name;
			this.address = address;
			this.size = size;
		}

		@Override
		public int hashCode() {
			// The hash uses the same three fields as equals, so it stays consistent with it. A
			// null name throws.
			return name.hashCode() ^ Long.valueOf(address).hashCode() ^ Long.valueOf(size).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			// Any AMemorySection subtype matches, so a logical group and an object component with
			// the same name, address and size are equal.
			if (! (obj instanceof AParsedLinkInfo.AMemorySection)) return false;
			AMemorySection other = (AMemorySection) obj;
			if (!name.equals(other.name)) {
				return false;
			} else if (address != other.address) {
				return false;
			} else if (size != other.size) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Basic abstraction of a logical group data.
	 */
	public abstract class ALogicalGroup extends AMemorySection {

		public final String colour, display;


		protected ALogicalGroup(String name, long address, long size, String colour, String display) {
			super(name, address, size);
			this.colour = colour;
			// Logical groups default to "no" and memory areas to "yes" when no display value is
			// given.
			this.display = (display != null) ? display : "no"; //$NON-NLS-1$
		}

		/**
		 * Returns the set of object components for this logical group data.
		 * @return the object components
		 */
		public abstract Set<? extends AObjectComponent> getObjectComponents();

	}

	/**
	 * Basic abstraction of a memory area data.
	 */
	public abstract class AMemoryArea implements Comparable<AMemoryArea> {

		public final String name;
		public final long length;
		public final long usedSpace;
		public final String colour, display;


		protected AMemoryArea(String name, long length, long usedSpace, String colour, String display) {
			this.name = name;
			this.length = length;
			this.usedSpace = usedSpace;
			this.colour = colour;
			this.display = (display != null) ? display : "yes"; //$NON-NLS-1$
		}

		/**
		 * Returns the complete set of logical groups associated with this
		 * memory area.
		 * @return the set of logical groups, if any
		 */
		public abstract Set<? extends ALogicalGroup> getLogicalGroups();

		@Override
		public int hashCode() {
			// usedSpace, colour and display are left out of hashCode, equals and compareTo. In a
			// set, two areas with the same name and length count as one.
			return name.hashCode() ^ Long.valueOf(length).hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (!(obj instanceof AParsedLinkInfo.AMemoryArea)) return false;
			AMemoryArea other = (AMemoryArea) obj;
			if (name.equals(other.name) &&
					length == other.length) return true;
			return false;
		}

		@Override
		public int compareTo(AMemoryArea o) {
			// The order is by name first and then by length, which matches equals.
			int v = name.compareTo(o.name);
			if (v == 0) {
				v = Long.valueOf(this.length).compareTo(o.length);
			}
			return v;
		}

	}

	/**
	 * Basic abstraction of an object component data.
	 */
	public abstract class AObjectComponent extends AMemorySection {

		/** Valid for objects created out of multiple sections. */
		public String symbol;


		protected AObjectComponent(String name, long address, long size) {
			super(name, address, size);
			// The symbol is whatever follows the section prefix and its ':' or '.'. For example,
			// ".text:main" gives "main" and ".data.a.b" gives "a.b". Any other name leaves symbol
			// null.
			Pattern p = Pattern.compile("\\.(text|const|data|rodata)[\\:\\.](.+)"); //$NON-NLS-1$
			Matcher m = p.matcher(name);
			if (m.matches()) {
				symbol = m.group(2);
			}
		}

		/**
		 * Returns the input file associated with this object component. For
		 * example, the entry 'net BIN @ 0x00001023.o62 DATA' would return
		 * '0x00001023.o62'.
		 * @return the input file, if any
		 */
		public abstract InputFile getInputFile();

		/**
		 * Returns the label to use when displaying the object component.
		 * It normally consists of the object component name and all
		 * relevant/available information from input file.
		 * @return the object component label
		 */
		public String getLabel() {
			InputFile inf = getInputFile();
			if (inf == null) return name;
			// For example, name "x" with an archive input gives "x ( lib.a<f.o> )".
			return MessageFormat.format("{0} ( {1} )", name, inf.getLabel()); //$NON-NLS-1$
		}

		/**
		 * Returns the path of the object file that contributed this object
		 * component. It may be wrapped into a {@link File} instance but
		 * since in some circumstances that file may not exists, that would
		 * be confusing and error-prone to do so at this level.
		 * @return the object file path, if any
		 */
		public IPath getObjectFile() {
			InputFile inf = getInputFile();
			if (inf == null) return null;
			return inf.getObjectFile();
		}

	}

	/**
	 * Bean class used to encapsulate input file data present in logical
	 * group'd object components.
	 */
	public static class InputFile {

		/** The input file type. */
		public static enum Kind {

			/** A file inside an archive. */
			ARCHIVE,

			/** A standalone file. */
			OBJECT;


			/**
			 * Returns the InputFile.Kind associated with the specified
			 * string.
			 * @param s the string
			 * @return the InputFile.Kind or ARCHIVE if no enum could be
			 * obtained from the string
			 */
			public static Kind fromString(final String s) {
				try {
					// Locale.ENGLISH keeps uppercasing the same in every default locale. Null,
					// unknown and empty strings all fall back to ARCHIVE.
					return valueOf(s.toUpperCase(Locale.ENGLISH));
				} catch (Exception e) {
					return ARCHIVE;
				}
			}

		}


		public final String name, file, path;
		public final Kind kind;


		public InputFile(String name, String file, String path, Kind kind) {
			this.name = name;
			this.file = file;
			this.path = path;
			this.kind = kind;
		}

		public String getLabel() {
			if (kind == Kind.ARCHIVE) {
				// For example, file "lib.a" with name "f.o" gives "lib.a<f.o>".
				return MessageFormat.format("{0}<{1}>", file, name); //$NON-NLS-1$
			}
			return name;
		}

		public IPath getObjectFile() {
			if (kind == Kind.OBJECT) {
				// Only OBJECT inputs have a path. For example, path "obj" with file "a.o" gives
				// "obj/a.o".
				return Path.fromOSString(path).append(file);
			}
			return null;
		}


	}

}
