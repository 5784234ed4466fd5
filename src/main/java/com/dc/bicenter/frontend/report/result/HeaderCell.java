/*
 * Models one node of a report header tree: each cell holds member and hierarchy metadata, an
 * ordered list of inner cells and a back link to its container. Structural changes through
 * addCell, insertCell, swapCell and removeCell set the container link and drop the cached leaf
 * finder on the cell and every ancestor. getLowestCells, getLowestCellCount and getMaxDepth then
 * rebuild that finder lazily with a pre-order walk on their next call. Copies take the cell's own
 * fields from the copy constructor and the subtree from deepCopy, and toXml/readXml write and
 * rebuild the same tree as nested XOM elements, picking each child's class from its element name.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.IPropertiesHolder;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.ObjectBuilder;
import com.dc.bicenter.util.XmlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

public class HeaderCell implements Serializable, IPropertiesHolder {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by reference in the copy constructor and never written by toXml, so it is lost on an
	 * XML round trip.
	 */
	private Object tag;// runtime only

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * List order is the display order; every path that adds a child here also points that child's
	 * container back at this cell.
	 */
	protected List<HeaderCell> innerCells = new ArrayList<HeaderCell>();// must
																		// be
																		// initialized
	protected HeaderCell container;

	private String caption = "";

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	private String memberName = "";

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	private Properties properties = new Properties();

	public String getProperty(String key) {
		if (properties.containsKey(key)) {
			return properties.getProperty(key);
		} else {
			return null;
		}
	}

	public void setProperty(String key, String value) {
		this.properties.setProperty(key, value);
	}

	/**
	 * Returns the live object, so changes made through it go straight into this cell and into
	 * toXml output.
	 */
	public Properties getProperties() {
		return this.properties;
	}

	// levels and members information
	private String memberUniqueName = "";

	public String getMemberUniqueName() {
		return memberUniqueName;
	}

	public void setMemberUniqueName(String memberUniqueName) {
		this.memberUniqueName = memberUniqueName;
	}

	private String hierarchyName;

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}

	private boolean hasNextGeneration = true;

	public boolean isHasNextGeneration() {
		return hasNextGeneration;
	}

	public void setHasNextGeneration(boolean hasNextGeneration) {
		this.hasNextGeneration = hasNextGeneration;
	}

	private int generationIdx;

	public int getGenerationIdx() {
		return generationIdx;
	}

	public void setGenerationIdx(int generationIdx) {
		this.generationIdx = generationIdx;
	}

	private int tupleIdx;

	public int getTupleIdx() {
		return tupleIdx;
	}

	public void setTupleIdx(int tupleIdx) {
		this.tupleIdx = tupleIdx;
	}

	private int levelIdx;

	public int getLevelIdx() {
		return levelIdx;
	}

	public void setLevelIdx(int levelIdx) {
		this.levelIdx = levelIdx;
	}

	private boolean subtotalLine = false;

	public boolean isSubtotalLine() {
		return subtotalLine;
	}

	public void setSubtotalLine(boolean isTotal) {
		this.subtotalLine = isTotal;
	}

	public HeaderCell() {
	}

	/**
	 * Copies scalar fields and property entries into this cell's own Properties, but leaves
	 * innerCells empty and container null; clone and deepCopy attach copied children afterwards.
	 */
	public HeaderCell(HeaderCell cell) {
		this.caption = cell.caption;
		this.generationIdx = cell.generationIdx;
		this.levelIdx = cell.levelIdx;
		this.hasNextGeneration = cell.hasNextGeneration;
		this.hierarchyName = cell.hierarchyName;
		this.memberUniqueName = cell.memberUniqueName;
		this.tupleIdx = cell.tupleIdx;
		this.subtotalLine = cell.subtotalLine;

		this.memberName = cell.memberName;
		this.tag = cell.tag;
		for (Object key : cell.properties.keySet()) {
			this.properties.put(key, cell.properties.get(key));
		}
	}

	@Override
	public HeaderCell clone() {
		// Copies the whole subtree, with each copied child's container pointing at its copied
		// parent rather than the original.
		HeaderCell rlt = new HeaderCell(this);
		this.deepCopy(rlt);
		return rlt;
	}

	/**
	 * Pre-order walk; a Header instance is not passed to the visitor itself, but its children and
	 * their descendants are.
	 */
	public void tranversal(IHeaderCellVisitor visitor) {
		if (!(this instanceof Header))
			visitor.visit(this);
		if (this.getCellCount() > 0) {
			for (HeaderCell c : innerCells)
				c.tranversal(visitor);
		}
	}

	// level 0 copies only this cell, each further level copies one more generation of inner cells
	public HeaderCell clone(int level) {
		HeaderCell rlt = new HeaderCell(this);
		this.deepCopy(rlt, level);
		return rlt;
	}

	/**
	 * A negative level returns at once and level 0 copies no children; otherwise each child is
	 * cloned with one level less, so clone(2) copies children and grandchildren.
	 */
	protected void deepCopy(HeaderCell pCell, int level) {
		if (level < 0) {
			return;
		} else if (level > 0) {
			for (HeaderCell c : innerCells) {
				HeaderCell newC = c.clone(level - 1);
				pCell.innerCells.add(newC);
				newC.container = pCell;
			}
		}
		// The copy has no container yet, so this clears only its own cache.
		pCell.resetCache();
	}

	protected void deepCopy(HeaderCell pCell) {
		for (HeaderCell c : innerCells) {
			HeaderCell newC = c.clone();
			pCell.innerCells.add(newC);
			newC.container = pCell;
		}
		pCell.resetCache();
	}

	public int getInnerCellsCount() {
		return this.innerCells.size();
	}

	public HeaderCell getContainer() {
		return this.container;
	}

	public int getCellCount() {
		return this.innerCells.size();
	}

	/**
	 * The array is newly made, so reordering or nulling its entries does not touch the children.
	 */
	public HeaderCell[] getChildCells() {
		return this.innerCells.toArray(new HeaderCell[this.innerCells.size()]);
	}

	public HeaderCell getCell(int idx) {
		return this.innerCells.get(idx);
	}

	/**
	 * The container link is overwritten, but the cell is not removed from any earlier container's
	 * list.
	 */
	public void addCell(HeaderCell cell) {
		cell.container = this;
		this.innerCells.add(cell);
		this.resetCache();
	}

	public void insertCell(int idx, HeaderCell cell) {
		cell.container = this;
		this.innerCells.add(idx, cell);
		this.resetCache();
	}

	/**
	 * The index is read before removal so newCell takes oldCell's slot, e.g. [a,b,c] with
	 * swapCell(b,x) gives [a,x,c]; if oldCell is not a child, indexOf gives -1 and the insert
	 * throws IndexOutOfBoundsException.
	 */
	public void swapCell(HeaderCell oldCell, HeaderCell newCell) {
		int idx = this.innerCells.indexOf(oldCell);
		this.innerCells.remove(oldCell);
		this.innerCells.add(idx, newCell);
		newCell.container = this;
		this.resetCache();
	}

	/**
	 * The removed cell keeps its container link.
	 */
	public void removeCell(HeaderCell cell) {
		this.innerCells.remove(cell);
		this.resetCache();
	}

	public void resetInnerCells() {
		this.innerCells.clear();
	}

	/**
	 * Each ancestor's cached leaf list includes this subtree's leaves, so the whole chain up to
	 * the root is cleared; do-while clears this cell even when it has no container.
	 */
	protected void resetCache() {
		HeaderCell hc = this;
		do {
			hc.finder = null;
			hc = hc.container;
		} while (hc != null);
	}

	/**
	 * Pre-order visit, so leaves reach the finder in left-to-right order.
	 */
	protected void findCells(LowestCellFinder cellFinder) {
		cellFinder.collect(this);
		for (HeaderCell c : this.innerCells) {
			c.findCells(cellFinder);
		}
	}

	/**
	 * Null means stale; set back to null by resetCache and built on demand by getInnerFinder.
	 */
	protected LowestCellFinder finder;

	protected LowestCellFinder getInnerFinder() {
		if (finder == null) {
			finder = new LowestCellFinder();
			findCells(finder);
		}
		return finder;
	}

	public HeaderCell[] getLowestCells() {
		return this.getInnerFinder().getCells();
	}

	// 最底层size
	public int getLowestCellCount() {
		return this.getInnerFinder().getLeafCount();
	}

	/**
	 * Depth here comes from LowestCellFinder.depthOf, which counts every container link to the
	 * tree's top, Header included, so on a subtree it is measured from the root, not from this
	 * cell.
	 */
	public int getMaxDepth() {
		return this.getInnerFinder().getMaxDepth();
	}

	/**
	 * Counts containers until one is null or a Header: a cell directly under a Header is depth 0,
	 * its child depth 1, and so is a cell with no container.
	 */
	public int getDepth() {
		int r = 0;
		HeaderCell hc = this;
		while (hc.container != null && !(hc.container instanceof Header)) {
			r++;
			hc = hc.container;
		}
		return r;
	}

	// level is the depth below the header, 0 based
	public HeaderCell[] getDecendantCells(int level, boolean lastOne) {
		LinkedList<HeaderCell> rlt = new LinkedList<HeaderCell>();
		LinkedList<HeaderCell> list = new LinkedList<HeaderCell>();
		list.offer(this);
		while (!list.isEmpty()) {
			HeaderCell hc = list.poll();
			int dep = hc.getDepth();
			if (dep < level) {
				for (HeaderCell cc : hc.getChildCells()) {
					if (!lastOne && cc.getDepth() < level) {
						rlt.add(cc);
					}
					list.offer(cc);
				}
			} else if (dep == level) {
				rlt.add(hc);
			}
		}
		return rlt.toArray(new HeaderCell[rlt.size()]);
	}

	/**
	 * Depth-first variant that returns only cells at exactly the given depth, stopping descent
	 * there; the start cell is included if it matches.
	 */
	public HeaderCell[] getDecendantCellsOld(int level) {
		ArrayList<HeaderCell> cells = new ArrayList<HeaderCell>();
		this.collectCells(this, level, cells);
		return cells.toArray(new HeaderCell[cells.size()]);
	}

	protected void collectCells(HeaderCell hCell, int level, ArrayList<HeaderCell> cells) {
		if (hCell.getDepth() == level) {
			cells.add(hCell);
		} else {
			HeaderCell[] cinners = hCell.getChildCells();
			for (HeaderCell c : cinners) {
				this.collectCells(c, level, cells);
			}
		}
	}

	/**
	 * The element is named after the runtime class so readXml can rebuild subclasses; a null
	 * hierarchyName is written as an empty attribute.
	 */
	public Element toXml() {
		Element xmlNode = new Element(this.getClass().getSimpleName());
		xmlNode.addAttribute(new Attribute("caption", caption));
		xmlNode.addAttribute(new Attribute("name", memberName));
		xmlNode.addAttribute(new Attribute("mbrName", memberUniqueName));
		xmlNode.addAttribute(new Attribute("hierName", hierarchyName == null ? "" : hierarchyName));
		xmlNode.addAttribute(new Attribute("genIdx", Integer.toString(generationIdx)));
		xmlNode.addAttribute(new Attribute("levelIdx", Integer.toString(levelIdx)));
		xmlNode.addAttribute(new Attribute("tupleIdx", Integer.toString(tupleIdx)));
		xmlNode.addAttribute(new Attribute("subTotal", Boolean.toString(subtotalLine)));
		xmlNode.addAttribute(new Attribute("hasNextGen", Boolean.toString(hasNextGeneration)));

		if (properties.size() > 0) {
			xmlNode.appendChild(PropertiesUtil.toXml(this.properties));
		}

		for (HeaderCell c : innerCells) {
			xmlNode.appendChild(c.toXml());
		}
		return xmlNode;
	}

	/**
	 * Fields are overwritten, but existing children and properties are kept and the read ones
	 * appended, so the cell is normally fresh; a null hierarchyName that went through toXml comes
	 * back as an empty string.
	 */
	public void readXml(Element xmlNode) {
		if (!xmlNode.getLocalName().equals(this.getClass().getSimpleName()))
			throw new BicenterException("xmlNode is not headerCell");

		this.caption = XmlUtil.readAttr(xmlNode, "caption", "");
		this.memberName = XmlUtil.readAttr(xmlNode, "name", "");
		this.memberUniqueName = XmlUtil.readAttr(xmlNode, "mbrName", "");
		this.hierarchyName = XmlUtil.readAttr(xmlNode, "hierName", "");

		this.generationIdx = Integer.parseInt(XmlUtil.readAttr(xmlNode, "genIdx", ""));
		this.levelIdx = Integer.parseInt(XmlUtil.readAttr(xmlNode, "levelIdx", ""));
		this.tupleIdx = Integer.parseInt(XmlUtil.readAttr(xmlNode, "tupleIdx", ""));
		this.subtotalLine = Boolean.parseBoolean(XmlUtil.readAttr(xmlNode, "subTotal", ""));
		this.hasNextGeneration = Boolean.parseBoolean(XmlUtil.readAttr(xmlNode, "hasNextGen", ""));

		Elements innerNodes = xmlNode.getChildElements();
		for (int i = 0; i < innerNodes.size(); i++) {
			Element node = innerNodes.get(i);
			// The properties node is matched case-insensitively; every other child is instantiated
			// from this package plus its element name, read recursively and attached with addCell.
			if (node.getLocalName().equalsIgnoreCase(PropertiesUtil.getXmlNodeName())) {
				PropertiesUtil.fromXml(node, this.properties);
			} else {
				HeaderCell hc = (HeaderCell) ObjectBuilder
						.createObject("com.dc.bicenter.frontend.report.result." + node.getLocalName());
				hc.readXml(node);
				this.addCell(hc);
			}
		}
	}

	/**
	 * Records every visited cell, not only leaves, and never fills leafCells: per hierarchy name
	 * it keeps sorted distinct level and generation indices, with hierarchies in first-seen order.
	 * E.g. cells (A, level 1), (A, level 0), (B, level 2) give names [A, B] and levels for A [0,
	 * 1].
	 */
	class HierarchyIndexFinder extends LowestCellFinder {
		private Map<String, Set<Integer>> levelIndices = new LinkedHashMap<String, Set<Integer>>();
		private Map<String, Set<Integer>> generationIndices = new LinkedHashMap<String, Set<Integer>>();

		@Override
		public void collect(HeaderCell hCell) {
			String hn = hCell.getHierarchyName();
			if (this.levelIndices.get(hn) == null) {
				this.levelIndices.put(hn, new TreeSet<Integer>());
			}
			Integer li = hCell.getLevelIdx();
			if (!this.levelIndices.get(hn).contains(li)) {
				this.levelIndices.get(hn).add(li);
			}

			if (this.generationIndices.get(hn) == null) {
				this.generationIndices.put(hn, new TreeSet<Integer>());
			}
			li = hCell.getGenerationIdx();
			if (!this.generationIndices.get(hn).contains(li)) {
				this.generationIndices.get(hn).add(li);
			}
		}

		public String[] getHierarchyNames() {
			return levelIndices.keySet().toArray(new String[levelIndices.keySet().size()]);
		}

		/**
		 * An unknown hierarchy name gives an empty array rather than null.
		 */
		public Integer[] getLevelIndices(String hierarchyName) {
			if (!levelIndices.containsKey(hierarchyName))
				return new Integer[0];
			else
				return levelIndices.get(hierarchyName).toArray(new Integer[levelIndices.get(hierarchyName).size()]);
		}

		public Integer[] getGenerationIndices(String hierarchyName) {
			if (!generationIndices.containsKey(hierarchyName))
				return new Integer[0];
			else
				return generationIndices.get(hierarchyName).toArray(new Integer[generationIndices.get(hierarchyName).size()]);
		}
	}

	/**
	 * Fed by findCells; its collect keeps only cells without inner cells, in visit order, and
	 * tracks the deepest one.
	 */
	class LowestCellFinder
			implements Serializable
	{
		protected List<HeaderCell> leafCells = new LinkedList<HeaderCell>();

		private int leafCount = 0;
		private int maxDepth = 0;	// 0 based

		public void collect(HeaderCell hCell) {
			if (hCell.getInnerCellsCount() == 0) {
				leafCells.add(hCell);
				leafCount++;
				int depth = this.depthOf(hCell);
				if( depth > maxDepth )
				{
					maxDepth = depth;
				}
			}
		}

		/**
		 * Counts all container links up to the top, so a leaf under a cell under a root has depth
		 * 2.
		 */
		private int depthOf(HeaderCell leafCell)
		{
			int depth = 0;
			HeaderCell cell = leafCell;
			while(cell.getContainer() != null)
			{
				depth ++;
				cell = cell.getContainer();
			}
			
			return depth;
		}

		public void clear() {
			leafCells.clear();
			leafCount = 0;
		}

		public HeaderCell[] getCells() {
			return leafCells.toArray(new HeaderCell[leafCells.size()]);
		}

		public int getLeafCount() {
			return this.leafCount;
		}

		public int getMaxDepth() {
			return this.maxDepth;
		}
	}
}
