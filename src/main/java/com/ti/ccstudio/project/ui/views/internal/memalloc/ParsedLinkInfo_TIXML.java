package com.ti.ccstudio.project.ui.views.internal.memalloc;

import com.ti.ccstudio.project.ui.views.internal.ProjectViewsPlugin;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a link_info XML file in a single SAX pass. Each list section goes to its own handler,
 * which builds an index by id. Cross-references between sections are kept as id strings and
 * resolved against those indexes only when asked for.
 */
class ParsedLinkInfo_TIXML extends AParsedLinkInfo
{

	/*------------------------------------------------------------------------------------------------*
	 * link_info data model * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 *------------------------------------------------------------------------------------------------*
	 * Note:
	 * MemoryArea and LogicalGroup objects contain several collection-type fields which are initialised
	 * lazily, fields like 'contents'.
	 *------------------------------------------------------------------------------------------------*
	 */

	private class MemoryArea extends AParsedLinkInfo.AMemoryArea
	{

		public final List<String> refLogicalGroups;

		private Set<LogicalGroup> contents;

		public MemoryArea(String name, long length, long usedSpace, String colour, String display, List<String> refLogicalGroups)
		{
			super(name, length, usedSpace, colour, display);
			this.refLogicalGroups = refLogicalGroups;
		}

		@Override
		public Set<LogicalGroup> getLogicalGroups()
		{
			// Resolved on first call rather than while parsing, so references look up the complete
			// index. Ids missing from the index are dropped without notice. The result is cached,
			// flattened and in insertion order.
			if (contents == null)
			{
				contents = new LinkedHashSet<LogicalGroup>();
				for (String refLogicalGroup : refLogicalGroups)
				{
					LogicalGroup lg = saxContentHandler.chLogicalGroupList.index.get(refLogicalGroup);
					if (lg != null)
					{
						contents.add(lg);
					}
				}
				contents = flattenLogicalGroups(contents);
			}
			return contents;
		}

	}

	/*
	 * < logical_group_list >
	 * < logical_group id = "memory-area-1" >
	 * < name > memory-area-1 < / name >
	 * < load_address > 0x0000000000000000 < / load_address >
	 * < size >              0x0000000000001000 < / size >
	 * < object_component_ref idref="oc-1" / >
	 * < object_component_ref idref="oc-2" / >
	 * < / logical_group >
	 */

	private class LogicalGroup extends AParsedLinkInfo.ALogicalGroup
	{

		public final List<String> refObjectComponents;
		public final List<String> refLogicalGroups;
		public final boolean isOverlay;

		private Set<ObjectComponent> contents;
		private Set<LogicalGroup> subGroups;

		public LogicalGroup(String name, long address, long size, String colour, String display, List<String> refObjectComponents, List<String> refLogicalGroups, boolean isOverlay)
		{
			super(name, address, size, colour, display);
			this.refObjectComponents = refObjectComponents;
			this.refLogicalGroups = refLogicalGroups;
			this.isOverlay = isOverlay;
		}

		@Override
		public Set<ObjectComponent> getObjectComponents()
		{
			// Resolved and cached on first call. Unknown ids are skipped.
			if (contents == null)
			{
				contents = new LinkedHashSet<ObjectComponent>();
				for (String refObjectComponent : refObjectComponents)
				{
					ObjectComponent oc = saxContentHandler.chObjectComponentList.index.get(refObjectComponent);
					if (oc != null)
					{
						contents.add(oc);
					}
				}
			}
			return contents;
		}

		/**
		 * These are the direct sub-groups only; flattenLogicalGroups recurses over them.
		 */
		public Set<LogicalGroup> getSubGroups()
		{
			if (subGroups == null)
			{
				subGroups = new LinkedHashSet<LogicalGroup>();
				for (String refLogicalGroup : refLogicalGroups)
				{
					LogicalGroup lg = saxContentHandler.chLogicalGroupList.index.get(refLogicalGroup);
					if (lg != null)
					{
						subGroups.add(lg);
					}
				}
			}
			return subGroups;
		}

	}

	/*
	 * < object_component_list >
	 * < object_component id = "oc-1" >
	 * < name > oc1 < / name >
	 * < load_address > 0x0000000000001000 < / load_address >
	 * < size >              0x0000000000000100 < / size >
	 * < input_file_ref idref="f1" / >
	 * < / object_component >
	 * < object_component id = "oc-2" >
	 * < name > oc2 < / name >
	 * < load_address > 0x0000000000000800 < / load_address >
	 * < size >              0x0000000000000100 < / size >
	 * < input_file_ref idref="f2" / >
	 * < / object_component >
	 * < / object_component_list >
	 */

	private class ObjectComponent extends AParsedLinkInfo.AObjectComponent
	{

		public final String refInputFile;

		public ObjectComponent(String name, long address, long size, String refInputFile)
		{
			super(name, address, size);
			this.refInputFile = refInputFile;
		}

		@Override
		public InputFile getInputFile()
		{
			// Looked up on every call. Returns null when the reference is absent or unknown.
			return saxContentHandler.chInputFileList.index.get(refInputFile);
		}

	}

	/*
	 * < input_file_list >
	 * < input_file id = "f1" >
	 * < name > /home/user/data/ucart.obj < / name >
	 * < file > ucart.obj < / file >
	 * < path > /home/user/data/ucart.obj:ucart.obj < / path >
	 * < kind > object < / kind >
	 * < / input_file >
	 * < input_file id = "f2" >
	 * < name > /home/user/data/pulse.obj < / name >
	 * < file > pulse.obj < / file >
	 * < path > /home/user/data/pulse.obj:pulse.obj < / path >
	 * < kind > object < / kind >
	 * < / input_file >
	 * < / input_file_list >
	 * < input_file_list >
	 * < input_file id = "f1" >
	 * < name > C:\code\command\command.lib < / name >
	 * < file > delay < / file >
	 * < path > C:\code\command\command.lib:delay < / path >
	 * < kind > archive/member < / kind >
	 * < / input_file >
	 * < input_file id = "f2" >
	 * < name > C:\code\command\command.lib < / name >
	 * < file > dispatch < / file >
	 * < path > C:\code\command\command.lib:dispatch < / path >
	 * < kind > archive/member < / kind >
	 * < / input_file >
	 * < / input_file_list >
	 */

	private class CH_InputFileList extends TextBufferingHandler
	{

		public final Map<String, InputFile> index = new HashMap<String, InputFile>();
		private String ctx_id;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);

			if ("input_file".equals(qName))
			{
				ctx_id = attributes.getValue("id");
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);

			if ("input_file".equals(qName))
			{
				String name = getText("name");
				String file = getText("file");
				String path = getText("path");
				InputFile.Kind kind = InputFile.Kind.fromString(getText("kind"));
				// Keyed by the id attribute. A later entry with the same id replaces the earlier
				// one.
				index.put(ctx_id, new InputFile(name, file, path, kind));
				ctx_id = null;
			}
		}
	}

	/*
	 * < object_component_list >
	 * < object_component id = "oc-1" >
	 * < name > oc1 < / name >
	 * < load_address > 0x0000000000001000 < / load_address >
	 * < size >              0x0000000000000100 < / size >
	 * < input_file_ref idref="f1" / >
	 * < / object_component >
	 * < object_component id = "oc-2" >
	 * < name > oc2 < / name >
	 * < load_address > 0x0000000000000800 < / load_address >
	 * < size >              0x0000000000000100 < / size >
	 * < input_file_ref idref="f2" / >
	 * < / object_component >
	 * < / object_component_list >
	 */

	private class CH_ObjectComponentList extends TextBufferingHandler
	{

		public final Map<String, ObjectComponent> index = new HashMap<String, ObjectComponent>();
		private String ctx_id;
		private String ctx_refInputFile;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);

			if ("object_component".equals(qName))
			{
				ctx_id = attributes.getValue("id");
			}
			else if ("input_file_ref".equals(qName))
			{
				// Only the last input_file_ref inside a component is kept.
				ctx_refInputFile = attributes.getValue("idref");
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);

			if ("object_component".equals(qName))
			{
				String name = getText("name");
				long address = toLong(getText("load_address"));
				long size = toLong(getText("size"));
				// The input file is stored by id only and resolved later through getInputFile.
				index.put(ctx_id, new ObjectComponent(name, address, size, ctx_refInputFile));
				ctx_id = null;
				ctx_refInputFile = null;
			}
		}
	}

	/*
	 * < logical_group_list >
	 * < logical_group id = "memory-area-1" >
	 * < name > memory-area-1 < / name >
	 * < load_address > 0x0000000000000000 < / load_address >
	 * < size >              0x0000000000001000 < / size >
	 * < object_component_ref idref="oc-1" / >
	 * < object_component_ref idref="oc-2" / >
	 * < / logical_group >
	 * < / logical_group_list >
	 */

	private class CH_LogicalGroupList extends TextBufferingHandler
	{

		public final Map<String, LogicalGroup> index = new HashMap<String, LogicalGroup>();
		private String ctx_id;
		private String ctx_colour;
		private String ctx_display;
		private List<String> ctx_refObjectComponents;
		private List<String> ctx_refLogicalGroups;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);

			// Overlay elements are read exactly like logical_group and differ only in isOverlay.
			if ("logical_group".equals(qName) || "overlay".equals(qName))
			{
				ctx_id = attributes.getValue("id");
				ctx_colour = attributes.getValue("color");
				ctx_display = attributes.getValue("display");
				// Fresh lists are made for each group. They are handed to the LogicalGroup at its
				// end tag and then unlinked, so the handler never alters them afterwards.
				ctx_refObjectComponents = new LinkedList<String>();
				ctx_refLogicalGroups = new LinkedList<String>();
			}
			else if ("object_component_ref".equals(qName))
			{
				// References that appear outside any group are ignored.
				if (ctx_refObjectComponents != null)
				{
					ctx_refObjectComponents.add(attributes.getValue("idref"));
				}
			}
			else if ("logical_group_ref".equals(qName))
			{
				if (ctx_refLogicalGroups != null)
				{
					ctx_refLogicalGroups.add(attributes.getValue("idref"));
				}
			}

		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);

			if ("logical_group".equals(qName) || "overlay".equals(qName))
			{
				String name = getText("name");
				long address = toLong(getText("load_address"));
				long size = toLong(getText("size"));
				boolean isOverlay = "overlay".equals(qName);
				index.put(ctx_id, new LogicalGroup(name, address, size, ctx_colour, ctx_display, ctx_refObjectComponents, ctx_refLogicalGroups, isOverlay));
				ctx_id = null;
				ctx_colour = null;
				ctx_display = null;
				ctx_refObjectComponents = null;
				ctx_refLogicalGroups = null;
			}
		}
	}

	/*
	 * < placement_map >
	 * < memory_area >
	 * < name > MEM_DDR < / name >
	 * < length >               0x0000000010000000 < / length >
	 * < used_space >           0x00000000002ec3ea < / used_space >
	 * < unused_space >         0x000000000fd13c16 < / unused_space >
	 * < logical_group_ref idref="memory-area-1" / >
	 * < / memory_area >
	 * < /placement_map >
	 * < /link_info >
	 */

	private class CH_PlacementMap extends TextBufferingHandler
	{

		public final Set<MemoryArea> memoryAreas = new LinkedHashSet<MemoryArea>();
		private String ctx_colour;
		private String ctx_display;
		private List<String> ctx_refLogicalGroups;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			if ("memory_area".equals(qName))
			{
				ctx_colour = attributes.getValue("color");
				ctx_display = attributes.getValue("display");
				// Gets a fresh list per memory area. A logical_group_ref outside a memory area is
				// ignored.
				ctx_refLogicalGroups = new LinkedList<String>();
			}
			else if ("logical_group_ref".equals(qName))
			{
				if (ctx_refLogicalGroups != null)
				{
					ctx_refLogicalGroups.add(attributes.getValue("idref"));
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);
			if ("memory_area".equals(qName))
			{
				String name = getText("name");
				long length = toLong(getText("length"));
				long usedSpace = toLong(getText("used_space"));
				// Memory areas have no id and are kept in document order.
				memoryAreas.add(new MemoryArea(name, length, usedSpace, ctx_colour, ctx_display, ctx_refLogicalGroups));
				ctx_colour = null;
				ctx_display = null;
				ctx_refLogicalGroups = null;
			}
		}
	}

	private abstract class TextBufferingHandler extends DefaultHandler
	{
		/**
		 * Holds one buffer per tag name, replaced at each start of that tag, so getText returns
		 * the most recent occurrence. Buffers are never removed, not even by reset, so a record
		 * lacking a tag reads the value left by an earlier record.
		 */
		private final Map<String, StringBuffer> buffers = new HashMap<String, StringBuffer>();
		private String ctx_tag;

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			ctx_tag = qName;
			buffers.put(qName, new StringBuffer());
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Clearing the tag here means text that follows a closed child element is not
			// collected for the parent.
			ctx_tag = null;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (ctx_tag != null)
			{
				buffers.get(ctx_tag).append(ch, start, length);
			}
		}

		/**
		 * Gets the text buffered for the given tag.
		 * @param tag The tag to get the char data for.
		 * @return The char data for the given tag, or '???' if no such tag was parsed.
		 */
		public String getText(String tag)
		{
			// "???" is returned only for a tag that has never started in this handler.
			StringBuffer buffer = buffers.get(tag);
			if (buffer != null)
			{
				return buffer.toString();
			}
			return "???";
		}
	}

	/**
	 * Routes each top-level list section to its handler and collects the title text itself.
	 */
	private class MainContentHandler extends DefaultHandler
	{
		/*
		 * < link_info >
		 * < title > Link map produced by the code generation tools < / title >
		 */

		public String title;
		public final CH_InputFileList chInputFileList = new CH_InputFileList();
		public final CH_ObjectComponentList chObjectComponentList = new CH_ObjectComponentList();
		public final CH_LogicalGroupList chLogicalGroupList = new CH_LogicalGroupList();
		public final CH_PlacementMap chPlacementMap = new CH_PlacementMap();

		private String ctx_tag;
		private StringBuilder ctx_buffer;
		private ContentHandler ctx_delegate;

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// While a section is open, every start tag goes to that section's handler. A title
			// inside a section is therefore not taken as the document title.
			if (ctx_delegate != null)
			{
				ctx_delegate.startElement(uri, localName, qName, attributes);
			}
			else if ("title".equals(qName))
			{
				ctx_buffer = new StringBuilder();
			}
			else if ("input_file_list".equals(qName))
			{
				ctx_tag = qName;
				ctx_delegate = chInputFileList;
			}
			else if ("object_component_list".equals(qName))
			{
				ctx_tag = qName;
				ctx_delegate = chObjectComponentList;
			}
			else if ("logical_group_list".equals(qName))
			{
				ctx_tag = qName;
				ctx_delegate = chLogicalGroupList;
			}
			else if ("placement_map".equals(qName))
			{
				ctx_tag = qName;
				ctx_delegate = chPlacementMap;
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// The open section's own closing tag is tested before delegating, so the section
			// handler never sees it, just as it never saw the matching start tag. An inner element
			// with the same name as the open section would end delegation early.
			if (qName.equals(ctx_tag))
			{
				ctx_tag = null;
				ctx_delegate = null;
			}
			else if (ctx_delegate != null)
			{
				ctx_delegate.endElement(uri, localName, qName);
			}
			else if ("title".equals(qName))
			{
				title = ctx_buffer.toString();
				ctx_buffer = null;
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (ctx_buffer != null)
			{
				ctx_buffer.append(ch, start, length);
			}
			if (ctx_delegate != null)
			{
				ctx_delegate.characters(ch, start, length);
			}
		}

		public void reset()
		{
			// A parse that aborted inside a section or the title leaves them open; they are closed
			// so the next parse starts at the top level.
			ctx_tag = null;
			ctx_buffer = null;
			ctx_delegate = null;
			title = null;
			chInputFileList.index.clear();
			chObjectComponentList.index.clear();
			chLogicalGroupList.index.clear();
			chPlacementMap.memoryAreas.clear();
		}

	}

	/*------------------------------------------------------------------------------------------------*/

	private SAXParserFactory saxParserFactory;
	private SAXParser saxParser;
	private final MainContentHandler saxContentHandler = new MainContentHandler();

	public ParsedLinkInfo_TIXML(File linkInfoFile)
	{
		super(linkInfoFile);
	}

	@Override
	protected void doParse()
	{
		try
		{
			// Indexes are cleared first so a reparse does not mix old and new entries. If parsing
			// then fails, whatever was read up to the failure remains visible.
			saxContentHandler.reset();
			// Make sure we are initialising the parser in a thread-safe manner.
			synchronized (this)
			{
				if (saxParserFactory == null)
				{
					saxParserFactory = SAXParserFactory.newInstance();
					// Do not resolve external entities referenced by the parsed file.
					saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					saxParser = saxParserFactory.newSAXParser();
				}
			}
			// If newSAXParser threw on an earlier call, the factory is already set but the parser
			// is not. The creation block is then skipped, and this check ends the parse.
			if (saxParser == null)
			{
				return;
			}
			// Clears parser state left from a previous parse before this one starts.
			saxParser.reset();
			saxParser.parse(linkInfoFile, saxContentHandler);
		}
		catch (Exception x)
		{
			ProjectViewsPlugin.log(x);
		}
	}

	@Override
	public String getTitle()
	{
		return saxContentHandler.title;
	}

	@Override
	public Set<MemoryArea> getMemoryAreas()
	{
		return saxContentHandler.chPlacementMap.memoryAreas;
	}

	@Override
	public Set<LogicalGroup> getOrphanedLogicalGroups()
	{
		// Only ids named directly by a memory area count as claimed. A group reached only as
		// another group's sub-group is still orphaned. For example, groups A, B and C with one
		// memory area referring to A give orphans B and C before display filtering and flattening.
		Set<String> claimedLogicalGroupIds = new HashSet<String>();
		for (MemoryArea ma : getMemoryAreas())
		{
			claimedLogicalGroupIds.addAll(ma.refLogicalGroups);
		}
		Set<String> orphanedLogicalGroupIds = new LinkedHashSet<String>(saxContentHandler.chLogicalGroupList.index.keySet());
		orphanedLogicalGroupIds.removeAll(claimedLogicalGroupIds);
		Set<LogicalGroup> orphanedLogicalGroups = new LinkedHashSet<LogicalGroup>();
		for (String lgId : orphanedLogicalGroupIds)
		{
			LogicalGroup lg = saxContentHandler.chLogicalGroupList.index.get(lgId);
			// Groups whose display attribute is "never" or "no" are left out.
			if (lg != null && !"never".equals(lg.display) && !"no".equals(lg.display))
			{
				orphanedLogicalGroups.add(lg);
			}
		}
		return flattenLogicalGroups(orphanedLogicalGroups);
	}

	/**
	 * Flattens logical groups with respect to their sub-groups, so that groups are displayed as a flattened
	 * list instead of a nested hierarchy.
	 * @param groups The groups to flatten.
	 * @return A Set of the original groups which have been flattened with respect to sub-groups. <b>This may differ
	 * from the size of the input set.</b> Overlay logical groups have their object components filled in with their subgroups
	 * so we don't have to flatten overlays from outside the model class.
	 */
	private Set<LogicalGroup> flattenLogicalGroups(Collection<LogicalGroup> groups)
	{
		// A non-overlay group that has sub-groups is replaced by its flattened sub-groups and is
		// not listed itself. For example, A with sub-groups B and C, where only C has a sub-group
		// D, yields [B, D]. Leaf groups and overlays are kept as they are.
		Set<LogicalGroup> flattenedGroups = new LinkedHashSet<LogicalGroup>();
		for (LogicalGroup group : groups)
		{
			Set<LogicalGroup> subGroups = group.getSubGroups();
			if (subGroups.isEmpty())
			{
				flattenedGroups.add(group);
			}
			else
			{
				if (group.isOverlay)
				{
					// Special treatment for overlays.
					// We fill in the object components for overlays with the sub group information.
					// No recursive flattening occurs for overlays.
					group.contents = new LinkedHashSet<ObjectComponent>();
					for (LogicalGroup subGroup : subGroups)
					{
						// The entry has address 0 and no input file reference; it carries only the
						// sub-group's name and size.
						group.contents.add(new ObjectComponent(subGroup.name, 0, subGroup.size, null));
					}
					flattenedGroups.add(group);
				}
				else
				{
					flattenedGroups.addAll(flattenLogicalGroups(subGroups));
				}
			}
		}
		return flattenedGroups;
	}

}
