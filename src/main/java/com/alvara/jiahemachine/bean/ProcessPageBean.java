/*
 * Plain bean with getters and setters for id, name, pid, sort and is_require; every field except
 * name is an int.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class ProcessPageBean {
	
	private int id;
		
	private String name;
	
	private int pid;
	
	private int sort;
	
	private int is_require;
	
	/**
	 * Holds nested beans of the same type, so one instance can be the root of a tree. It stays
	 * null until setChildren is called.
	 */
	private List<ProcessPageBean> children;

	public List<ProcessPageBean> getChildren() {
		return children;
	}

	public int getId() {
		return id;
	}

	public int getIs_require() {
		return is_require;
	}

	public String getName() {
		return name;
	}

	public int getPid() {
		return pid;
	}

	public int getSort() {
		return sort;
	}

	public void setChildren(List<ProcessPageBean> children) {
		this.children = children;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIs_require(int is_require) {
		this.is_require = is_require;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

}
