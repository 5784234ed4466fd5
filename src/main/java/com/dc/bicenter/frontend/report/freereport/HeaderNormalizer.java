/*
 * Pads a header tree so its branches reach the tree's maximum depth. normalize passes the top
 * cells to the recursive extendLevels, which goes down one level per call and gives each childless
 * cell a single child built from itself. normalize then renumbers the lowest cells' tuple indices.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.frontend.report.result.Header;
import com.dc.bicenter.frontend.report.result.HeaderCell;

import java.util.ArrayList;
import java.util.List;

/**
 * 在多个报表查询同时显示时使用，使报头每段相同。
 */
public class HeaderNormalizer {
	/**
	 * 该类使表头均有相同的层次数量（深度），不能真的相加所有的层次，因为无法判断哪个数据属与哪个层次。<br/>
	 * 以数据行（即最底一层报头）为基准。<br/>
	 * 此方法为使这些表头能够合并在一起显示。
	 * @param header
	 */
	public static void normalize(Header header){
		int depth = header.getMaxDepth();
		if(depth==0)return;
		List<HeaderCell> clist = new ArrayList<HeaderCell>();
		HeaderCell[] cells = header.getChildCells();
		for(HeaderCell cell:cells){
			clist.add(cell);
		}
		extendLevels(clist,depth);
		
		// The lowest cells are renumbered from 0 after padding, since the added children change
		// which cells are lowest.
		int idx = 0;
		HeaderCell[] cells2 = header.getLowestCells();
		for(HeaderCell cell:cells2){
			cell.setTupleIdx(idx++);
		}
	}
	private static void extendLevels(List<HeaderCell> cells,int depth){
		List<HeaderCell> clist = new ArrayList<HeaderCell>();
		for(HeaderCell cell:cells){
			// The whole recursion stops as soon as a cell on this level is at depth-1 or deeper.
			if(cell.getDepth()>=depth-1)return;
			if(cell.getChildCells().length<=0){
				cell.addCell(new HeaderCell(cell));
			}
			HeaderCell[] cs = cell.getChildCells();
			for(HeaderCell c:cs){
				clist.add(c);
			}
		}
		extendLevels(clist,depth);
	}
}
