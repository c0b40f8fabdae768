/*
 * Plain entity for a stored file resource: an id, its URL and a reference count, all nullable
 * wrappers.
 */
package com.veltevio.trylive.data;

class FileRes {

    private Long fileResId;
    private String url;
    /**
     * Kept as an Integer rather than int, so a row with no count reads back as null.
     */
    private Integer refCount;
    
    public FileRes() {
    }

    public FileRes(Long fileResId) {
        this.fileResId = fileResId;
    }

    public FileRes(Long fileResId, String url, Integer refCount) {
        this.fileResId = fileResId;
        this.url = url;
        this.refCount = refCount;
    }

    public Long getFileResId() {
        return fileResId;
    }

    public void setFileResId(Long fileResId) {
        this.fileResId = fileResId;
    }
    
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getRefCount() {
        return refCount;
    }

    public void setRefCount(Integer refCount) {
        this.refCount = refCount;
    }

}
