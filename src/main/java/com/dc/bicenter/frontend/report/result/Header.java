/*
 * The root of a header-cell tree; it has no content of its own and hands traversal, descendant
 * queries and XML output to its inner cells. Hierarchy, level and generation queries use a
 * `HierarchyIndexFinder` built lazily by walking the lowest cells. The finder is dropped by
 * `resetCache` or `RefreshHiearchyStructure`. `refreshTupleIdxs` numbers the lowest cells in
 * `getLowestCells` order. XML uses an element named after this class, and each child is
 * instantiated from its element name.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.util.ObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nu.xom.Element;

public final class Header extends HeaderCell {
	private static final long serialVersionUID = 1L;
	
	private HierarchyIndexFinder hierarchyCache = null;
	
	@Override
	protected void findCells(LowestCellFinder a){
		for(HeaderCell cell:innerCells){
			cell.findCells(a);
		}
	}
	
	public Header() {
	}
	
	/**
	 * Deep-clones each child and points its `container` at the copy, then clears caches and
	 * renumbers tuple indexes.
	 */
	public Header(Header other) {
		super(other);
		HeaderCell newcell,p;
		p=this;
		for(HeaderCell rc:other.innerCells){
			newcell = rc.clone();
			p.innerCells.add(newcell);
			newcell.container = p;
		}
		p.resetCache();
		this.refreshTupleIdxs();
	}
	
	
	public void RefreshHiearchyStructure(){
		this.hierarchyCache = null;
	}
	
	public void refreshTupleIdxs(){
		this.resetCache();
		int idx = 0;
		// Indexes start at 0 and follow `getLowestCells` order.
		HeaderCell cells[] = this.getLowestCells();
		for(HeaderCell cell:cells){
			cell.setTupleIdx(idx++);
		}
	}
	
	public String[] getHierarchies(){
		return getHierarchyIndex().getHierarchyNames();
	}
	
	public Integer[] getLevels(String hierarchyName){
		return getHierarchyIndex().getLevelIndices(hierarchyName);
	}
	
	public Integer[] getGenerations(String hierarchyName){
		return getHierarchyIndex().getGenerationIndices(hierarchyName);
	}
	
	
	/**
	 * Follows the last child at every depth, returning the path from the top level down to a leaf;
	 * the header itself is not included.
	 */
	public HeaderCell[] getLastLine(){
		if(this.getInnerCellsCount()<=0)
			return new HeaderCell[0];
		List<HeaderCell> lines = new ArrayList<HeaderCell>();
		HeaderCell cell = this;
		int cnt = 0;
		while(cell.getInnerCellsCount()>0){
			cell = cell.innerCells.get(cell.getInnerCellsCount()-1);
			lines.add(cell);
			cnt++;
		}
		return lines.toArray(new HeaderCell[cnt]);
	}
	
	@Override
	public HeaderCell[] getDecendantCells(int level, boolean includeself) {
		ArrayList<HeaderCell> cs = new ArrayList<HeaderCell>();
		for(HeaderCell cell:innerCells){
			cs.addAll(Arrays.asList(cell.getDecendantCells(level, includeself)));
		}
		return cs.toArray(new HeaderCell[cs.size()]);
	}
	
	@Override
	protected void resetCache(){
		super.resetCache();
		this.hierarchyCache = null;
	}
	
	private HierarchyIndexFinder getHierarchyIndex(){
		if(this.hierarchyCache == null){
			this.hierarchyCache = new HierarchyIndexFinder();
			this.findCells(this.hierarchyCache);
		}
		return this.hierarchyCache;
	}

	@Override
	public Element toXml() {
		Element e = new Element(this.getClass().getSimpleName());
		for(HeaderCell cell:this.innerCells)
			e.appendChild(cell.toXml());
		return e; 
	}
	
	@Override
	public void readXml(Element xmlNode) {
		if(!xmlNode.getLocalName().equals(this.getClass().getSimpleName()))
			throw new BicenterException("xmlNode is not headerCell");
		// Cells are added after any existing ones; nothing is cleared first.
		for(int i=0;i<xmlNode.getChildElements().size();i++){
			Element child = xmlNode.getChildElements().get(i);			
			// Each child element's local name must be the simple name of a `HeaderCell` class in
			// this package.
			HeaderCell cell = (HeaderCell) ObjectBuilder.createObject("com.dc.bicenter.frontend.report.result."+ child.getLocalName());
			cell.readXml(child);
			this.addCell(cell);
		}
	}
	public static Header fromXml(Element xmlNode) {
		Header header = new Header();
		header.readXml(xmlNode);
		return header;
	}
}
