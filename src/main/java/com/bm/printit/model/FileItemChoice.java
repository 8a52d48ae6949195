/*
 * A mutable record for one row of the send or received list. Name and size are fixed when the item
 * is built. The screens set the status text, the selection flag, and either a local File or a
 * download url later.
 */
package com.bm.printit.model;

import java.io.File;

/**
 * A file in the send or received list: a picked file to upload, or a server file's download url.
 */
public class FileItemChoice {

    private String name;
    /**
     * The text shown in the row, rewritten as an upload or download goes on.
     */
    private String statusMsg;
    private long size;
    /**
     * Whether the row is chosen in choice mode; false until set.
     */
    private boolean selected;
    private File file;
    private String url;

    public FileItemChoice(String name, long size, String statusMsg) {
        this.name = name;
        this.size = size;
        this.statusMsg = statusMsg;
    }

    public String getName() {
        return name;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
