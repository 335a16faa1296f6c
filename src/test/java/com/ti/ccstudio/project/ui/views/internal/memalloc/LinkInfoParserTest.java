package com.ti.ccstudio.project.ui.views.internal.memalloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The two link info parsers on small files: the tree they give, as "name size" lines indented by level. */
public class LinkInfoParserTest {

	static final String TI_XML = "<?xml version=\"1.0\"?>\n<link_info>\n<title>Link map of demo.out</title>\n" //$NON-NLS-1$
			+ "<input_file_list>\n" //$NON-NLS-1$
			+ "<input_file id=\"fl-1\"><path>./</path><kind>object</kind><file>main.o</file><name>main.o</name></input_file>\n" //$NON-NLS-1$
			+ "<input_file id=\"fl-2\"><path>/ti/lib/</path><kind>archive</kind><file>rts.lib</file><name>boot.obj</name></input_file>\n" //$NON-NLS-1$
			+ "</input_file_list>\n<object_component_list>\n" //$NON-NLS-1$
			+ oc("oc-1", ".text:main", "0x100", "0x24", "fl-1") + oc("oc-2", ".text:_c_int00", "0x124", "0x54", "fl-2") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			+ oc("oc-3", ".text:unused", "0x178", "0x0", "fl-1") + oc("oc-4", ".data:counter", "0x20000000", "0x4", "fl-1") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			+ oc("oc-5", ".bss:buffer", "0x20000004", "0x100", "fl-1") + oc("oc-6", ".vtable", "0x0", "0x0", null) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			+ oc("oc-7", ".cinit", "0x200", "0x10", null) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			+ "</object_component_list>\n<logical_group_list>\n" //$NON-NLS-1$
			+ lg("logical_group", "lg-1", ".intvecs", "0x0", "0x40", "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ lg("logical_group", "lg-2", ".text", "0x100", "0x78", ocRefs("oc-1", "oc-2", "oc-3")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			+ lg("logical_group", "lg-3", ".data", "0x20000000", "0x4", ocRefs("oc-4")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ lg("logical_group", "lg-4", ".bss", "0x20000004", "0x100", ocRefs("oc-5")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ lg("logical_group", "lg-5", "GROUP_1", "0x20000000", "0x104", lgRefs("lg-3", "lg-4")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			+ lg("overlay", "lg-6", "UNION_1", "0x20000200", "0x200", lgRefs("lg-7", "lg-8")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			+ lg("logical_group", "lg-7", ".stack", "0x20000200", "0x200", "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ lg("logical_group", "lg-8", ".sysmem", "0x20000200", "0x100", "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ lg("logical_group display=\"yes\"", "lg-9", ".vtable", "0x0", "0x0", ocRefs("oc-6")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ lg("logical_group", "lg-10", ".cinit", "0x200", "0x10", ocRefs("oc-7")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			+ "</logical_group_list>\n<placement_map>\n" //$NON-NLS-1$
			+ ma("yes", "FLASH", "0x40000", "0x1b8", "lg-1", "lg-2") + ma("yes", "SRAM", "0x8000", "0x304", "lg-5", "lg-6") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			+ ma("no", "BOOT_ROM", "0x10000", "0x0") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			+ "</placement_map>\n</link_info>\n"; //$NON-NLS-1$

	private static String oc(String id, String name, String address, String size, String file) {
		return "<object_component id=\"" + id + "\"><name>" + name + "</name><load_address>" + address + "</load_address><size>" + size //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "</size>" + (file == null ? "" : "<input_file_ref idref=\"" + file + "\"/>") + "</object_component>\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	private static String lg(String tag, String id, String name, String address, String size, String contents) {
		return "<" + tag + " id=\"" + id + "\"><name>" + name + "</name><load_address>" + address + "</load_address><size>" + size //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "</size><contents>" + contents + "</contents></" + tag.split(" ")[0] + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	private static String ocRefs(String... ids) {
		return refs("object_component_ref", ids); //$NON-NLS-1$
	}

	private static String lgRefs(String... ids) {
		return refs("logical_group_ref", ids); //$NON-NLS-1$
	}

	private static String refs(String tag, String... ids) {
		StringBuilder refs = new StringBuilder();
		for (String id : ids) {
			refs.append('<').append(tag).append(" idref=\"").append(id).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return refs.toString();
	}

	private static String ma(String display, String name, String length, String used, String... groups) {
		return "<memory_area display=\"" + display + "\"><name>" + name + "</name><length>" + length + "</length><used_space>" + used //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "</used_space><usage_details>" + lgRefs(groups) + "</usage_details></memory_area>\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A GNU ld map: "*default*", region data on the next line, an archive member, an overflowing section. */
	static final String GNU_MAP = "Archive member included to satisfy reference by file (symbol)\n\n" //$NON-NLS-1$
			+ "/opt/gcc/lib/libc.a(memcpy.o)\n                              ./main.o (memcpy)\n\n" //$NON-NLS-1$
			+ "Memory Configuration\n\nName             Origin             Length             Attributes\n" //$NON-NLS-1$
			+ "RAM              0x20000000         0x00000100         xrw\n" //$NON-NLS-1$
			+ "FLASH            0x00000000         0x00001000         xr\n" //$NON-NLS-1$
			+ "*default*        0x00000000         0xffffffff\n\nLinker script and memory map\n\n" //$NON-NLS-1$
			+ "LOAD ./main.o\nLOAD /opt/gcc/lib/libc.a\n\n" //$NON-NLS-1$
			+ ".text           0x00000000       0x40\n *(.text*)\n" //$NON-NLS-1$
			+ " .text.main     0x00000000       0x20 ./main.o\n                0x00000000                main\n" //$NON-NLS-1$
			+ " .text          0x00000020       0x20 /opt/gcc/lib/libc.a(memcpy.o)\n                0x00000020                memcpy\n\n" //$NON-NLS-1$
			+ ".note.gnu.build-id\n                0x00000040       0x24\n *(.note.gnu.build-id)\n" //$NON-NLS-1$
			+ " .note.gnu.build-id\n                0x00000040       0x24 ./main.o\n\n" //$NON-NLS-1$
			+ ".data           0x20000000        0x8\n .data.counter  0x20000000        0x4 ./main.o\n" //$NON-NLS-1$
			+ "                0x20000000                counter\n .data          0x20000004        0x4 other.o\n\n" //$NON-NLS-1$
			+ ".bss            0x20000008      0x200\n .bss.buffer    0x20000008      0x200 ./main.o\n" //$NON-NLS-1$
			+ "OUTPUT(app.out elf32-littlearm)\n"; //$NON-NLS-1$

	static File write(String name, String text) throws Exception {
		File file = new File(Files.createTempDirectory("memalloc").toFile(), name); //$NON-NLS-1$
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** The tree: areas ("name used/length"), groups ("  name size"), components ("    label size symbol file"). */
	private static List<String> tree(AParsedLinkInfo info) {
		List<String> lines = new ArrayList<String>();
		for (AParsedLinkInfo.AMemoryArea area : info.getMemoryAreas()) {
			lines.add(area.name + ' ' + area.usedSpace + '/' + area.length + ' ' + area.display);
			addGroups(lines, area.getLogicalGroups());
		}
		lines.add("orphans"); //$NON-NLS-1$
		addGroups(lines, info.getOrphanedLogicalGroups());
		return lines;
	}

	private static void addGroups(List<String> lines, Iterable<? extends AParsedLinkInfo.ALogicalGroup> groups) {
		for (AParsedLinkInfo.ALogicalGroup group : groups) {
			lines.add("  " + group.name + ' ' + group.size); //$NON-NLS-1$
			for (AParsedLinkInfo.AObjectComponent component : group.getObjectComponents()) {
				lines.add("    " + component.getLabel() + ' ' + component.size + ' ' + component.symbol + ' ' + component.getObjectFile()); //$NON-NLS-1$
			}
		}
	}

	@Test
	public void xmlLinkInfoFlattensGroupsFillsOverlaysAndKeepsShownOrphans() throws Exception {
		File file = write("demo_linkInfo.xml", TI_XML); //$NON-NLS-1$
		AParsedLinkInfo info = new ParsedLinkInfo_TIXML(file);
		assertTrue(info.parse());
		assertFalse("unchanged file", info.parse()); //$NON-NLS-1$
		assertEquals("Link map of demo.out", info.getTitle()); //$NON-NLS-1$
		List<String> whole = tree(info);

		// A file cut off inside a section, then written whole: the next parse reads it all again.
		Files.writeString(file.toPath(), TI_XML.substring(0, TI_XML.indexOf("<object_component id=\"oc-3\""))); //$NON-NLS-1$
		file.setLastModified(file.lastModified() - 2000);
		assertTrue(info.parse());
		Files.writeString(file.toPath(), TI_XML);
		assertTrue(info.parse());
		assertEquals("Link map of demo.out", info.getTitle()); //$NON-NLS-1$
		assertEquals(whole, tree(info));
		assertEquals(List.of("FLASH 440/262144 yes", "  .intvecs 64", "  .text 120", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"    .text:main ( main.o ) 36 main ./main.o", "    .text:_c_int00 ( rts.lib<boot.obj> ) 84 _c_int00 null", //$NON-NLS-1$ //$NON-NLS-2$
				"    .text:unused ( main.o ) 0 unused ./main.o", //$NON-NLS-1$
				// GROUP_1 is replaced by its sub-groups; the overlay lists its sub-groups as components.
				"SRAM 772/32768 yes", "  .data 4", "    .data:counter ( main.o ) 4 counter ./main.o", "  .bss 256", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"    .bss:buffer ( main.o ) 256 null ./main.o", "  UNION_1 512", "    .stack 512 null null", "    .sysmem 256 null null", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"BOOT_ROM 0/65536 no", //$NON-NLS-1$
				// Unplaced groups are orphans only when shown: .cinit has no display attribute.
				"orphans", "  .vtable 0", "    .vtable 0 null null"), tree(info)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void gnuMapPlacesSectionsInTheirRegionAndOverflowsAsOrphans() throws Exception {
		File file = write("app.map", GNU_MAP); //$NON-NLS-1$
		String main = new File(file.getParentFile(), "main.o").getPath(); //$NON-NLS-1$
		AParsedLinkInfo info = new ParsedLinkInfo_GNUMap(file);
		assertTrue(info.parse());
		assertNull(info.getTitle());
		assertEquals(List.of("FLASH 0/4096 yes", "  .text 64", "    .text.main ( main.o ) 32 main " + main, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"    .text ( libc.a<memcpy.o> ) 32 null null", "  .note.gnu.build-id 36", //$NON-NLS-1$ //$NON-NLS-2$
				"    .note.gnu.build-id ( main.o ) 36 null " + main, //$NON-NLS-1$
				"RAM 0/256 yes", "  .data 8", "    .data.counter ( main.o ) 4 counter " + main, "    .data 4 null null", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"orphans", "  .bss 512", "    .bss.buffer ( main.o ) 512 null " + main), tree(info)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
