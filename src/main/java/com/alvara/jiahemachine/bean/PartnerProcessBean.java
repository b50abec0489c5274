/*
 * Groups a list of pages and a list of process entries; both are stored by reference and stay null
 * until set.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class PartnerProcessBean {
    private List<ProcessPageBean> pages;
    private List<ProcessDataBean> process;

    public List<ProcessPageBean> getPages() {
        return pages;
    }

    public List<ProcessDataBean> getProcess() {
        return process;
    }

    public void setPages(List<ProcessPageBean> pages) {
        this.pages = pages;
    }

    public void setProcess(List<ProcessDataBean> process) {
        this.process = process;
    }
}
