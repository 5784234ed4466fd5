/*
 * A DataCell that also records, in insertion order, the parameters its data depends on; clone goes
 * through the copy constructor.
 */
package com.dc.bicenter.frontend.report.result;

import java.util.ArrayList;
import java.util.List;

public class DataCellWithParams extends DataCell {

	private static final long serialVersionUID = 1L;

	public DataCellWithParams() {
		super();
	}

	public DataCellWithParams(DataCellWithParams source) {
		super(source);
		this.depends.clear();
		for (Depend d : source.depends) {
			// Each source Depend is rebuilt with new Depend(d), so the copy holds its own Depend
			// objects rather than the source's.
			this.depends.add(new Depend(d));
		}
	}

	@Override
	public DataCell clone() {
		return new DataCellWithParams(this);
	}

	// dataCell数据实际依赖的参数集合
	private List<Depend> depends = new ArrayList<Depend>();

	public Depend[] getDepends() {
		return depends.toArray(new Depend[depends.size()]);
	}

	public void addDepends(Depend[] depends) {
		for (Depend depend : depends) {
			this.depends.add(depend);
		}
	}

	public void addDepend(Depend depend) {
		depends.add(depend);
	}
}
