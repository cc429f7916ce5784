/*
 * Plain public data holder for one item, with no validation; toString shows only name and
 * fullmodelno.
 */
package com.fenbevel.ceres.whs;

public class ItemModel {
	public String id;
	public String name;
	public String fullmodelno;
	public String busname;
	public String nodeid;
	public String did;
	public String password;
	public String child;
	public String parent;
	public boolean stateOnOff;
	public String bind;
	public String seat;
	@Override
	public String toString() {
		return "name = " + name + ", fullmodelno = " + fullmodelno;
	}
}
