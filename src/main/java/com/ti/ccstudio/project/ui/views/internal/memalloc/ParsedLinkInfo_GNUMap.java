/*
 * Parses a GNU linker map file into memory areas, the logical groups placed in them, and the
 * object components inside each group. doParse reads the file once through a Reader that skips
 * blank lines and can step back one line. The Memory Configuration section produces MemoryArea
 * entries. The memory map section then produces LogicalGroups, each filled with ObjectComponents
 * and then filed under the area that contains its address, or into the orphaned set. The
 * configuration section must be read before the map, because groups are placed against the areas
 * already stored in the shared mc field that the getters expose.
 */
package com.ti.ccstudio.project.ui.views.internal.memalloc;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

class ParsedLinkInfo_GNUMap extends AParsedLinkInfo {
    /**
     * Stays null until a Memory Configuration section has been read; doParse clears it first so
     * the getters never show data from an earlier parse.
     */
    private MemoryConfiguration mc;

    /**
     * Holds the address, size and trailing text parsed from one region or sub-region data line; a
     * null info is stored as an empty string.
     */
    private class RegionData {
        public final long address;
        public final long size;
        public final String info;

        public RegionData(long address, long size, String info) {
            this.address = address;
            this.size = size;
            this.info = (info != null) ? info : "";
        }
    }

    /**
     * Areas are kept sorted by origin through MemoryArea.compareTo, while orphaned groups keep the
     * order in which they were found.
     */
    private class MemoryConfiguration {
        public final Set<MemoryArea> memoryAreas;
        public final Set<LogicalGroup> orphanedLogicalGroups;

        public MemoryConfiguration() {
            memoryAreas = new TreeSet<MemoryArea>();
            orphanedLogicalGroups = new LinkedHashSet<LogicalGroup>();
        }

        /**
         * Files a group under the area holding its start address. For an area with origin 0x1000
         * and length 0x100, a group at 0x10F0 of size 0x10 ends at 0x1100 <= 0x1100 and is added
         * to it, while a size of 0x20 ends at 0x1110 and is orphaned.
         */
        public void addLogicalGroup(LogicalGroup lg) {
            for (MemoryArea ma : memoryAreas) {
                // Areas come in ascending origin, so once one starts past the group's address no
                // later area can hold it; a group outside every area is not stored anywhere.
                if (ma.origin > lg.address) {
                    break;
                }
                if (lg.address < ma.origin + ma.length) {
                    if (lg.address + lg.size <= ma.origin + ma.length) {
                        ma.logicalGroups.add(lg);
                    } else {
                        orphanedLogicalGroups.add(lg);
                    }
                    break;
                }
            }
        }
    }

    private class MemoryArea extends AParsedLinkInfo.AMemoryArea {
        public final long origin;

        public final Set<LogicalGroup> logicalGroups;

        public MemoryArea(String name, long origin, long length) {
            super(name, length, 0, null, null);
            logicalGroups = new LinkedHashSet<LogicalGroup>();
            this.origin = origin;
        }

        @Override
        public Set<LogicalGroup> getLogicalGroups() {
            return logicalGroups;
        }

        /**
         * Equality and hash add the origin to the base identity, so areas that differ only in
         * origin are distinct.
         */
        @Override
        public int hashCode() {
            return super.hashCode() ^ Long.valueOf(origin).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof MemoryArea)) {
                return false;
            }
            MemoryArea other = (MemoryArea) obj;
            if (!super.equals(obj) || !Long.valueOf(origin).equals(other.origin)) {
                return false;
            }
            return true;
        }

        /**
         * Orders by origin first and falls back to the base ordering on a tie; the TreeSet uses
         * this both for sorting and to drop duplicates, and the cast throws ClassCastException for
         * any other AMemoryArea kind.
         */
        @Override
        public int compareTo(AMemoryArea o) {
            MemoryArea other = (MemoryArea) o;
            int v = Long.valueOf(origin).compareTo(Long.valueOf(other.origin));
            if (v == 0) {
                v = super.compareTo(other);
            }
            return v;
        }
    }

    private class LogicalGroup extends AParsedLinkInfo.ALogicalGroup {
        /**
         * Filled directly by readObjectComponent in the order the map lists the components.
         */
        public Set<ObjectComponent> objectComponents;

        protected LogicalGroup(String name, long address, long size) {
            super(name, address, size, null, null);
            objectComponents = new LinkedHashSet<ObjectComponent>();
        }

        @Override
        public Set<ObjectComponent> getObjectComponents() {
            return objectComponents;
        }
    }

    private class ObjectComponent extends AParsedLinkInfo.AObjectComponent {
        private InputFile inputFile;

        /**
         * The info text is the path that trails a sub-region data line; a null info, or a relative
         * path that does not start with ./, leaves inputFile null.
         */
        protected ObjectComponent(String name, long address, long size, String info) {
            super(name, address, size);
            if (info != null) {
                IPath path = Path.fromOSString(info);
                // A path starting with ./ is resolved against the directory holding the map file,
                // which makes it absolute.
                if (info.startsWith("./")) //$NON-NLS-1$
                {
                    path = Path.fromOSString(linkInfoFile.getParent()).append(info);
                }

                if (path.isAbsolute()) {
                    String objectName = path.lastSegment();
                    String fileName = path.lastSegment();
                    String filePath = path.removeLastSegments(1).toString();
                    {
                        // Splits an archive member written as archive(member):
                        // /lib/libc.a(printf.o) gives fileName libc.a, objectName printf.o and
                        // filePath /lib.
                        Pattern p = Pattern.compile("(.+)\\((.+)\\)");
                        Matcher m = p.matcher(objectName);
                        if (m.matches()) {
                            objectName = m.group(2);
                            fileName = m.group(1);
                        }
                    }
                    // The extension comes from the whole last segment, so for libc.a(printf.o) it
                    // is o) and the kind stays ARCHIVE, while a plain foo.o or foo.obj becomes
                    // OBJECT.
                    InputFile.Kind fileKind = InputFile.Kind.ARCHIVE;
                    if ("o".equals(path.getFileExtension()) || "obj".equals(path.getFileExtension())) {
                        fileKind = InputFile.Kind.OBJECT;
                    }

                    inputFile = new InputFile(objectName, fileName, filePath, fileKind);
                }
            }
        }

        @Override
        public InputFile getInputFile() {
            return inputFile;
        }
    }

    private static final String regex_configuration_start = "\\s*Memory Configuration\\s*";
    private static final String regex_configuration_end = "\\s*Linker script and memory map\\s*"; // same line as regex_map_start below
    private static final String regex_map_start = "\\s*Linker script and memory map\\s*"; // same line as regex_configuration_end above
    /**
     * The OUTPUT( line ends the map and also ends any group or component still being read.
     */
    private static final String regex_map_end = "\\s*OUTPUT\\(.*";

    private static final String regex_region = "(\\.[a-zA-Z_][\\.a-zA-Z0-9_-]*)";
    /**
     * A sub-region name follows one whitespace character and starts with C, a dot or an asterisk;
     * group 2 allows a second dot-led word, so a name can span two tokens.
     */
    private static final String regex_subRegion = "\\s([C\\.\\*]{1}\\S+(\\s\\.\\S+)?)";
    private static final String regex_address = "(0x[a-fA-F0-9]+)"; //0x00005600 || 0xdffffc00 || 0x700000 || 0x3fc00000 || 0x1400
    private static final String regex_size = "(0x[a-fA-F0-9]+)"; //0x00000005 || 0x00000002

    private static final Pattern pattern_memoryArea = Pattern.compile("(\\S+)\\s+" + regex_address + "\\s+" + regex_size + "\\s*.*");
    /**
     * Matches a region name [group 1] followed by the rest of the line [group 2].
     * When the rest of the line is empty, the region data is on the next line.
     */
    private static final Pattern pattern_region_start = Pattern.compile(regex_region + "(.*)");
    /**
     * A new region line ends the current logical group.
     */
    private static final Pattern pattern_region_end = pattern_region_start;
    private static final Pattern pattern_subRegion_start = Pattern.compile(regex_subRegion + "(.*)");
    /**
     * Allows at most one leading whitespace character, so it matches the next sub-region name or a
     * region line, but not the more deeply indented data lines that start with 0x.
     */
    private static final Pattern pattern_subRegion_end = Pattern.compile("\\s?[C\\.\\*]{1}\\S+.*");
    /**
     * Address, size and optional trailing info of a region.
     */
    private static final Pattern pattern_regionData = Pattern.compile("\\s+" + regex_address + "\\s+" + regex_size + "\\s*(.+)?$");
    /**
     * Address, size and trailing info of a sub region.
     */
    private static final Pattern pattern_subRegionData = Pattern.compile("\\s+" + regex_address + "\\s+" + regex_size + "\\s*(.+)$");

    /**
     * A workaround to get the semantics of getting the next line and leaving the current one
     * available.
     */
    private static class Reader extends BufferedReader {
        public String line;

        public Reader(File mapFile) throws FileNotFoundException {
            super(new FileReader(mapFile));
        }

        @Override
        public String readLine() throws IOException {
            // Marks before reading so that reset() returns to the start of the line just read,
            // blank lines included; the next readLine then re-reads it, and line keeps its old
            // value until then. Reading past the 1024-character limit before a reset can make
            // reset throw.
            mark(1024);
            line = super.readLine();
            // Callers never see blank lines, and line is null only at end of file.
            while (line != null && line.trim().isEmpty()) {
                line = super.readLine();
            }

            return line;
        }
    }

    public ParsedLinkInfo_GNUMap(File linkInfoFile) {
        super(linkInfoFile);
    }

    @Override
    protected void doParse() {
        // Any exception, such as a missing file or a failed reset, is logged by the outer catch
        // and ends parsing, and mc keeps whatever it held at that point.
        try {
            mc = null;

            Reader in = null;
            try {
                in = new Reader(linkInfoFile);
                // Primes in.line; every loop below works on in.line and moves on with readLine.
                in.readLine();
                while (in.line != null) {
                    if (in.line.matches(regex_configuration_start)) {
                        mc = readConfiguration(in);
                    }

                    // readConfiguration returns with in.line on the map header, so this check has
                    // to follow it in the same pass to start the map.
                    if (in.line.matches(regex_map_start)) {
                        readMap(mc, in);
                    }

                    in.readLine();
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            }
        } catch (Exception x) {
            // Log anything that goes wrong while parsing.
            ProjectViewsPlugin.log(x);
        }
    }

    /**
     * Reads area lines of name, origin and length until the map header and leaves in.line on that
     * header; lines without two hex numbers after a name are skipped.
     */
    private MemoryConfiguration readConfiguration(Reader in) throws IOException {
        MemoryConfiguration mc = new MemoryConfiguration();

        in.readLine();

        while (in.line != null && !in.line.matches(regex_configuration_end)) {
            Matcher matcher = pattern_memoryArea.matcher(in.line);
            if (matcher.matches()) {
                String name = matcher.group(1);
                long origin = toLong(matcher.group(2));
                long length = toLong(matcher.group(3));

                // The *default* entry is not kept as an area.
                if (!name.equals("*default*")) {
                    mc.memoryAreas.add(new MemoryArea(name, origin, length));
                }
            }
            in.readLine();
        }

        return mc;
    }

    /**
     * Scans up to the OUTPUT( line. readLogicalGroup rewinds at the line that stopped it, so this
     * loop's readLine re-reads that line and can start the next group.
     */
    private void readMap(MemoryConfiguration mc, Reader in) throws IOException {
        in.readLine();

        while (in.line != null && !in.line.matches(regex_map_end)) {
            if (in.line.matches(pattern_region_start.pattern())) {
                readLogicalGroup(mc, in);
            }

            in.readLine();
        }
    }

    private void readLogicalGroup(MemoryConfiguration mc, Reader in) throws IOException {
        Matcher matcher = pattern_region_start.matcher(in.line);
        if (matcher.matches()) {
            String name = matcher.group(1);

            RegionData rd = null;
            // Region data may share the name line (group 2) or sit on the following line.
            if (matcher.group(2).length() != 0) {
                rd = parseRegionData(matcher.group(2));
                if (rd == null) {
                    // Data on the name line that does not parse skips the region.
                    return;
                }
            } else {
                rd = parseRegionData(in.readLine());
                if (rd == null) {
                    // Rewinds so that readMap re-examines the line that failed to parse as region
                    // data.
                    in.reset();
                    return;
                }
            }

            LogicalGroup lg = new LogicalGroup(name, rd.address, rd.size);

            in.readLine();
            while (in.line != null) {
                // Stops before the next region or the map end and rewinds, so the caller sees that
                // line again.
                if (in.line.matches(pattern_region_end.pattern()) || in.line.matches(regex_map_end)) {
                    in.reset();
                    break;
                }

                readObjectComponent(lg, in);
                in.readLine();
            }

            // The group is filed only after all its components are read, and it is placed by its
            // own address and size.
            mc.addLogicalGroup(lg);
        }
    }

    /**
     * A sub-region name line may carry data in group 3 and be followed by further data lines; each
     * one that parses adds a component under the same name. Lines that are not sub-region starts
     * are ignored here.
     */
    private void readObjectComponent(LogicalGroup lg, Reader in) throws IOException {
        Matcher matcher = pattern_subRegion_start.matcher(in.line);
        if (matcher.matches()) {
            String name = matcher.group(1);

            if (matcher.group(3).length() != 0) {
                RegionData rd = parseSubRegionData(matcher.group(3));

                if (rd != null) {
                    lg.objectComponents.add(new ObjectComponent(name, rd.address, rd.size, rd.info));
                }
            }

            in.readLine();
            while (in.line != null) {
                // Rewinds at the next sub-region, region or map end so readLogicalGroup sees that
                // line again.
                if (in.line.matches(pattern_subRegion_end.pattern()) || in.line.matches(regex_map_end)) {
                    in.reset();
                    return;
                }

                // Lines that lack an address, a size and trailing text are skipped.
                RegionData rd = parseSubRegionData(in.line);
                if (rd != null) {
                    lg.objectComponents.add(new ObjectComponent(name, rd.address, rd.size, rd.info));
                }

                in.readLine();
            }
        }
    }

    /**
     * Returns null when the line does not match. Group 3 is null when there is no trailing info,
     * and RegionData turns that into an empty string.
     */
    private RegionData parseRegionData(String line) {
        RegionData rd = null;

        Matcher matcher = pattern_regionData.matcher(line);
        if (matcher.matches()) {
            long address = toLong(matcher.group(1));
            long size = toLong(matcher.group(2));

            String info = null;
            if (matcher.groupCount() == 3) {
                info = matcher.group(3);
            }

            rd = new RegionData(address, size, info);
        }

        return rd;
    }

    /**
     * Unlike region data, the trailing info is required here, because it becomes the
     * ObjectComponent's path text.
     */
    private RegionData parseSubRegionData(String line) {
        RegionData rd = null;

        Matcher matcher = pattern_subRegionData.matcher(line);
        if (matcher.matches()) {
            long address = toLong(matcher.group(1));
            long size = toLong(matcher.group(2));
            String info = matcher.group(3);

            rd = new RegionData(address, size, info);
        }

        return rd;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Set<MemoryArea> getMemoryAreas() {
        // Empty before a parse or when no configuration section was found; otherwise the set is
        // the parser's own, not a copy.
        if (mc != null) {
            return mc.memoryAreas;
        }

        return Collections.emptySet();
    }

    @Override
    public Set<LogicalGroup> getOrphanedLogicalGroups() {
        // Empty in the same cases as getMemoryAreas; otherwise it holds the groups that started
        // inside an area but ran past its end.
        if (mc != null) {
            return mc.orphanedLogicalGroups;
        }

        return Collections.emptySet();
    }
}
